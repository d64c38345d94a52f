// Stand-in for the TikTok Business SDK's TTPurchaseEvent: a "Purchase" event with description,
// currency, value, contents and content type as its properties.
package com.tiktok.appevents.contents;

import com.tiktok.appevents.base.TTBaseEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTPurchaseEvent extends TTBaseEvent {
    private TTPurchaseEvent(JSONObject properties) {
        super("Purchase", properties);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final JSONObject properties = new JSONObject();

        private Builder() {
        }

        public Builder setDescription(String description) {
            return put("description", description);
        }

        public Builder setCurrency(TTContentsEventConstants.Currency currency) {
            return put("currency", currency.name());
        }

        public Builder setValue(double value) {
            return put("value", value);
        }

        public Builder setContents(TTContentParams... contents) {
            JSONArray array = new JSONArray();
            for (TTContentParams content : contents) {
                array.put(content.toJSON());
            }
            return put("contents", array);
        }

        public Builder setContentType(String contentType) {
            return put("content_type", contentType);
        }

        public TTPurchaseEvent build() {
            return new TTPurchaseEvent(properties);
        }

        private Builder put(String key, Object value) {
            try {
                properties.put(key, value);
            } catch (JSONException e) {
                // keys are never null here; a non-finite value is left out
            }
            return this;
        }
    }
}
