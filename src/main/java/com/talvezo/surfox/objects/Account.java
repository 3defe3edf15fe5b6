package com.talvezo.surfox.objects;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A portal user who can receive a test notification, as listed by AccountListRequest. Jackson 2
 * fills the fields from the JSON keys named below.
 */
public class Account {

    @JsonProperty("userId")
    private Long userId;

    @JsonProperty("name")
    private String name;

    @JsonProperty("email")
    private String email;

    public Long getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
