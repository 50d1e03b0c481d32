/*
 * Wraps numeric protocol event codes as value objects, each holding one int that alone drives
 * comparison, hashing and printing. Named constants expose selected codes: the first four are set
 * where declared, and the rest are set in the static block, so every constant is assigned once
 * class initialization finishes. Because equality ignores object identity, any instance built in
 * this package with the same number matches the named constant, e.g. new EventCode(108) equals
 * ENDPOINT_DOWN.
 */
package unnamed;

/**
 * Protocol specific event code.
 */
public final class EventCode {

    public static final EventCode Code0 = new EventCode(0);

    public static final EventCode Code100 = new EventCode(100);

    public static final EventCode Code101 = new EventCode(101);

    public static final EventCode Code102 = new EventCode(102);

    /**
     * These blank finals, down to ATTACHMENTS_DISABLED, are each assigned exactly once in the
     * static block; the compiler rejects a path that leaves one unset or sets it twice.
     */
    public static final EventCode Code104;

    public static final EventCode Code105;

    public static final EventCode Code106;

    public static final EventCode Code107;

    public static final EventCode Code301;

    public static final EventCode Code304;

    public static final EventCode Code308;

    public static final EventCode Code315;

    public static final EventCode Code316;

    public static final EventCode Code400;

    public static final EventCode Code510;

    public static final EventCode Code3005;

    /**
     * ENDPOINT_DOWN, LOGIN_REQUIRED and ATTACHMENTS_DISABLED receive codes 108, 300 and 317
     * respectively in the static block.
     */
    public static final EventCode ENDPOINT_DOWN;

    public static final EventCode LOGIN_REQUIRED;

    public static final EventCode ATTACHMENTS_DISABLED;

    static {
        new EventCode(103);
        Code104 = new EventCode(104);
        Code105 = new EventCode(105);
        Code106 = new EventCode(106);
        Code107 = new EventCode(107);
        ENDPOINT_DOWN = new EventCode(108);
        new EventCode(200);
        new EventCode(201);
        new EventCode(202);
        new EventCode(203);
        LOGIN_REQUIRED = new EventCode(300);
        Code301 = new EventCode(301);
        new EventCode(302);
        new EventCode(303);
        Code304 = new EventCode(304);
        new EventCode(305);
        new EventCode(306);
        new EventCode(307);
        Code308 = new EventCode(308);
        new EventCode(309);
        new EventCode(310);
        new EventCode(311);
        new EventCode(312);
        new EventCode(313);
        new EventCode(314);
        Code315 = new EventCode(315);
        Code316 = new EventCode(316);
        ATTACHMENTS_DISABLED = new EventCode(317);
        new EventCode(318);
        Code400 = new EventCode(400);
        new EventCode(500);
        new EventCode(501);
        new EventCode(502);
        new EventCode(503);
        new EventCode(504);
        new EventCode(505);
        new EventCode(506);
        new EventCode(507);
        new EventCode(508);
        new EventCode(509);
        Code510 = new EventCode(510);
        new EventCode(511);
        new EventCode(512);
        new EventCode(1000);
        new EventCode(1001);
        new EventCode(1002);
        new EventCode(1003);
        new EventCode(1004);
        new EventCode(1005);
        new EventCode(1008);
        new EventCode(1011);
        new EventCode(1014);
        new EventCode(1015);
        new EventCode(1020);
        new EventCode(1023);
        new EventCode(1024);
        new EventCode(1036);
        new EventCode(1037);
        new EventCode(1038);
        new EventCode(1039);
        new EventCode(1040);
        new EventCode(1050);
        new EventCode(2000);
        new EventCode(2010);
        new EventCode(2011);
        new EventCode(2012);
        new EventCode(2013);
        new EventCode(2014);
        new EventCode(2015);
        new EventCode(2099);
        new EventCode(2100);
        new EventCode(2101);
        new EventCode(2102);
        new EventCode(2103);
        new EventCode(2105);
        new EventCode(2106);
        new EventCode(2107);
        new EventCode(2108);
        new EventCode(2109);
        new EventCode(2110);
        new EventCode(2111);
        new EventCode(2112);
        new EventCode(2113);
        new EventCode(2114);
        new EventCode(2115);
        new EventCode(2199);
        new EventCode(2200);
        new EventCode(2221);
        new EventCode(2240);
        new EventCode(2241);
        new EventCode(2242);
        new EventCode(2243);
        new EventCode(2261);
        new EventCode(2320);
        new EventCode(2321);
        new EventCode(2322);
        new EventCode(2323);
        new EventCode(2361);
        new EventCode(2362);
        new EventCode(2363);
        new EventCode(2364);
        new EventCode(2431);
        new EventCode(2432);
        new EventCode(2433);
        new EventCode(2601);
        new EventCode(2781);
        new EventCode(2782);
        new EventCode(2801);
        new EventCode(2802);
        new EventCode(2803);
        new EventCode(3000);
        new EventCode(3001);
        new EventCode(3002);
        new EventCode(3003);
        new EventCode(3004);
        Code3005 = new EventCode(3005);
        new EventCode(3006);
        new EventCode(3100);
        new EventCode(4001);
        new EventCode(5001);
        new EventCode(5002);
        new EventCode(5003);
    }

    /**
     * Package-private, so any class in this package can create codes; there is no range check, so
     * negative or unlisted numbers are accepted as they are.
     */
    EventCode(int i) {
        code = i;
    }

    /**
     * Decimal form of the code only, e.g. Code3005 prints "3005"; the constant's name is never
     * part of the text.
     */
    public String toString() {
        return Integer.toString(this.code);
    }

    /**
     * Returning the code keeps hashCode consistent with equals: equal codes give equal hashes, and
     * distinct codes give distinct hashes, so hash-based lookups never collide between different
     * codes.
     */
    public int hashCode() {
        return code;
    }

    /**
     * A null argument fails the instanceof test and yields false; otherwise only the int codes are
     * compared, so two separately constructed instances of 400 are equal.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof EventCode)) {
            return false;
        }
        if (((EventCode) obj).code == code) {
            return true;
        }
        return false;
    }

    /**
     * The wrapped number that equals, hashCode and toString all read; an instance kept in a
     * hash-based collection stays findable only while this value is left unchanged.
     */
    int code;

}
