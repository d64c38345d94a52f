// Stand-in for the TikTok Business SDK's TTContentParams: one item of a contents event.
package com.tiktok.appevents.contents;

import org.json.JSONException;
import org.json.JSONObject;

public class TTContentParams {
    private final JSONObject json;

    private TTContentParams(JSONObject json) {
        this.json = json;
    }

    /** The item as JSON. */
    public JSONObject toJSON() {
        return json;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final JSONObject json = new JSONObject();

        private Builder() {
        }

        public Builder setContentId(String contentId) {
            return put("content_id", contentId);
        }

        public Builder setContentCategory(String contentCategory) {
            return put("content_category", contentCategory);
        }

        public Builder setBrand(String brand) {
            return put("brand", brand);
        }

        public Builder setPrice(float price) {
            return put("price", (double) price);
        }

        public Builder setQuantity(int quantity) {
            return put("quantity", quantity);
        }

        public Builder setContentName(String contentName) {
            return put("content_name", contentName);
        }

        public TTContentParams build() {
            return new TTContentParams(json);
        }

        private Builder put(String key, Object value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                // keys are never null here; a non-finite price is left out
            }
            return this;
        }
    }
}
