// Stand-in for androidx.core's NotificationCompat: the builder and the big-text style delegate to
// android.app.Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

public class NotificationCompat {
    public static final int PRIORITY_DEFAULT = Notification.PRIORITY_DEFAULT;

    /** Wraps a platform Notification.Builder on the given channel. */
    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setColor(int argb) {
            builder.setColor(argb);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setPriority(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public Builder setStyle(Style style) {
            // A null style throws NullPointerException here; the library's setStyle accepts null.
            builder.setStyle(style.platformStyle());
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setSound(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        public Builder setGroup(String groupKey) {
            builder.setGroup(groupKey);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }

    /** A notification style backed by a platform style. */
    public abstract static class Style {
        abstract Notification.Style platformStyle();
    }

    /** The platform big-text style. */
    public static class BigTextStyle extends Style {
        /**
         * No bigText setter exists, so the expanded text stays unset; the library's BigTextStyle
         * offers bigText.
         */
        private final Notification.BigTextStyle style = new Notification.BigTextStyle();

        public BigTextStyle() {
        }

        @Override
        Notification.Style platformStyle() {
            return style;
        }
    }
}
