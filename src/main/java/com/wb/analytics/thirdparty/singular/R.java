package com.wb.analytics.thirdparty.singular;

public final class R {
    private R() {}
}
