/*
 * Holds an account's sign-in snapshot. isSignedIn is true for any positive level, and hasPremium
 * leaves the level check to AuthUtils. toJson and fromJson round-trip all fields through Gson.
 * equals and hashCode compare the same six fields, so two snapshots match only when all of them
 * agree. toString shows only the level, package and days left, so the token stays out of logs.
 */
package org.ixritra.sdk.controller.api.response;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import org.ixritra.sdk.utils.AuthUtils;

import java.util.Objects;

/**
 * The engine account's sign-in state; auth_level 0 means signed out.
 */
public class AuthData {
    public int auth_level;
    public String package_name;
    public String package_color;
    /**
     * These fields default to -1, not 0, so a value never set, for example when the JSON lacks the
     * key, can be told apart from a real zero.
     */
    public int package_days_left = -1;
    public long purse_amount = -1;
    public String ace_auth_token;

    public boolean isSignedIn() {
        return auth_level > 0;
    }

    public boolean hasPremium() {
        return AuthUtils.hasPremiumOptions(auth_level);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public static AuthData fromJson(String json) {
        return new Gson().fromJson(json, AuthData.class);
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(!(o instanceof AuthData)) return false;
        AuthData that = (AuthData) o;
        return auth_level == that.auth_level
                && package_days_left == that.package_days_left
                && purse_amount == that.purse_amount
                && Objects.equals(package_name, that.package_name)
                && Objects.equals(package_color, that.package_color)
                && Objects.equals(ace_auth_token, that.ace_auth_token);
    }

    @Override
    public int hashCode() {
        // This hashes the same six fields equals compares, so equal snapshots always hash alike.
        return Objects.hash(auth_level, package_name, package_color, package_days_left, purse_amount, ace_auth_token);
    }

    @NonNull
    @Override
    public String toString() {
        return "AuthData(level=" + auth_level + " package=" + package_name + " days_left=" + package_days_left + ")";
    }
}
