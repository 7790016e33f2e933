package com.naver.kaleido;

/**
 * Formatting helpers for printed values.
 */
class PrivTransform {

    public static class Transform {
        /**
         * A count with a unit prefix: 512 gives "512 B", 2048 gives "2.0 KiB" (or "2.0 kB" in SI).
         */
        public static String humanReadableByteCount(long bytes, boolean si) {
            int unit = si ? 1000 : 1024;
            if (bytes < unit) {
                return bytes + " B";
            }
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
            return String.format("%.1f %sB", bytes / Math.pow(unit, exp), prefix);
        }
    }
}
