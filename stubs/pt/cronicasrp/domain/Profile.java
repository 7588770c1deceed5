// Stand-in for the cronicasrp mod (not available here): a player's profile with its wallet balance in cents.
package pt.cronicasrp.domain;

public record Profile(boolean created, String name, long balance) {
    public static final Profile NONE = new Profile(false, "", 0L);

    public Profile withBalance(long next) { return new Profile(created, name, next); }
}
