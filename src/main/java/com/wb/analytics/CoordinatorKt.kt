package com.wb.analytics
