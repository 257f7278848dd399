/*
 * Holds a token, its value and an expiry time, with expiresAt starting at -1.
 */
package app.core;

public final class TokenRecord {
    public String token;
    public String value;
    public long expiresAt = -1;
}
