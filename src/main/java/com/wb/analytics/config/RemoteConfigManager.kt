package com.wb.analytics.config
