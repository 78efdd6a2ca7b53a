/*
 * Validates cached config data by handing it to Initializer and returning that call's result.
 */
package com.inmobi.commons.analytics.androidsdk.impl.config;

import com.inmobi.commons.cache.CacheController;

final class ConfigValidator implements CacheController.Validator {

    @Override
    public String validate(String data) {
        return Initializer.access$2500(data);
    }
}
