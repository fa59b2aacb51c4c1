/*
 * Pairs a service's name, which is only logged, with the JSON config that MainActivity builds its
 * client from.
 */
package com.talbenia.wurfitevaluation.client;

import org.json.JSONObject;

class Service {
    final String name;
    final JSONObject config;

    Service(String name, JSONObject config) {
        this.name = name;
        this.config = config;
    }
}
