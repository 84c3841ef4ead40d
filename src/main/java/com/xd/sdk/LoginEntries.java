/*
 * Maps the game's login-entry names to Entry constants and builds the list the picker shows.
 * resolveLoginEntriesSequence walks the name sequence in order, matches each name against every
 * Entry, and filters through isHidden and withoutEntries. It then appends XINDONG if nothing put
 * it there.
 */
package com.xd.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The login entries the picker offers, and the order and hiding the game asked for.
 */
public class LoginEntries {

    public enum Entry {
        /**
         * Each constant carries the name that the sequence strings and withoutEntries are compared
         * with.
         */
        QQ("QQ_LOGIN"), WECHAT("WX_LOGIN"), TAPTAP("TAPTAP_LOGIN"), XINDONG("XD_LOGIN"), GUEST("GUEST_LOGIN");

        private final String entryName;

        Entry(String entryName) {
            this.entryName = entryName;
        }
    }

    public static class LoginEntriesUtils {

        /** The order used when the game gives none. */
        private static final String[] DEFAULT_SEQUENCE = {"TAPTAP_LOGIN", "XD_LOGIN", "WX_LOGIN", "QQ_LOGIN", "GUEST_LOGIN"};

        public static class Config {
            public boolean hideTapTap;
            public boolean hideWX;
            public boolean hideQQ;
            public boolean hideGuester;
            public String[] loginEntriesSequence;
            public String[] withoutEntries;
        }

        /**
         * The entries in the game's order (or the default one), less the hidden ones and
         * withoutEntries. Unknown names are skipped; the XD account entry is always there.
         */
        public static Entry[] resolveLoginEntriesSequence(Config config) {
            String[] sequence = config.loginEntriesSequence == null ? DEFAULT_SEQUENCE : config.loginEntriesSequence;
            List<String> without = config.withoutEntries == null ? new ArrayList<String>() : Arrays.asList(config.withoutEntries);
            List<Entry> entries = new ArrayList<Entry>();
            for (String name : sequence) {
                for (Entry entry : Entry.values()) {
                    // A name repeated in the sequence keeps only its first position. Example: the
                    // sequence {WX_LOGIN, QQ_LOGIN, WX_LOGIN} with hideQQ gives [WECHAT] before
                    // the XINDONG step.
                    if (entry.entryName.equals(name) && !entries.contains(entry) && !without.contains(name) && !isHidden(entry, config)) {
                        entries.add(entry);
                    }
                }
            }
            // XINDONG is appended even when withoutEntries names XD_LOGIN, so an empty sequence
            // yields [XINDONG].
            if (!entries.contains(Entry.XINDONG)) {
                entries.add(Entry.XINDONG);
            }
            return entries.toArray(new Entry[0]);
        }

        /**
         * XINDONG has no hide flag and falls to the default branch.
         */
        private static boolean isHidden(Entry entry, Config config) {
            switch (entry) {
                case TAPTAP:
                    return config.hideTapTap;
                case WECHAT:
                    return config.hideWX;
                case QQ:
                    return config.hideQQ;
                case GUEST:
                    return config.hideGuester;
                default:
                    return false;
            }
        }
    }
}
