package com.wb.analytics.thirdparty.salesforce;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int mcsdk_default_notification_channel_name = 2131755138;
    }
}
