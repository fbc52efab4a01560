/*
 * Swaps the four track string arrays that the playlist screen and playlist manager read for arrays
 * a test chooses. set stores them in shared static fields, and wrap builds a Resources that
 * returns those fields for the four track array ids and defers to the base resources for any other
 * id. Screen and Manager each build that wrapper around their own resources on first use. set must
 * therefore run before either class reads the arrays, and every instance and test sees the arrays
 * set last.
 */
package com.mivorio.dev619794.app683962;

import android.content.res.Resources;

/**
 * The playlist screen and its playlist manager with other track arrays than the shipped ones, as
 * a build with another playlist would have them: tracks on this machine's test servers.
 */
final class TrackArrays {

    static String[] files;
    static String[] titles;
    static String[] descriptions;
    static String[] types;

    static void set(String[] files, String[] titles, String[] descriptions, String[] types) {
        TrackArrays.files = files;
        TrackArrays.titles = titles;
        TrackArrays.descriptions = descriptions;
        TrackArrays.types = types;
    }

    static Resources wrap(Resources base) {
        Resources resources = new Resources(TrackArrays.class.getClassLoader()) {
            @Override
            public String[] getStringArray(int id) {
                if (id == R.array.Audio215177_track_files) {
                    return files;
                } else if (id == R.array.Audio215177_track_titles) {
                    return titles;
                } else if (id == R.array.Audio215177_track_descriptions) {
                    return descriptions;
                } else if (id == R.array.Audio215177_track_types) {
                    return types;
                }
                return super.getStringArray(id);
            }
        };
        // Sharing the base's implementation lets the super call, and every other lookup, read the
        // real resources; only the four overridden ids differ.
        resources.setImpl(base.getImpl());
        return resources;
    }

    public static class Screen extends Audio215177 {
        private Resources resources;

        @Override
        public Resources getResources() {
            // Built once and cached, so every later call returns the same wrapper rather than
            // wrapping again.
            if (resources == null) {
                resources = wrap(super.getResources());
            }
            return resources;
        }
    }

    public static class Manager extends Audio215177_PlaylistManager {
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                resources = wrap(super.getResources());
            }
            return resources;
        }
    }
}
