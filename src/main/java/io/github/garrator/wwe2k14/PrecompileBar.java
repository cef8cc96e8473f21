package io.github.garrator.wwe2k14;

/**
 * Everything about the shader-precompile progress screen that is not Android UI, so it can be tested
 * with no Context: the progress folded into one line of text, the fill 0..1000, and the
 * elapsed/ETA clock.
 *
 * ETA: it comes from the rate of the compiles so far.
 */
final class PrecompileBar {
    /**
     * Only static members; never instantiated.
     */
    private PrecompileBar() {}

    static final String TITLE = "COMPILING SHADERS";
    static final String KEEP_OPEN =
            "This runs once after an install, an update or a graphics setting change.\n"
            + "Keep this app open: the game starts by itself when it finishes.";

    /* One screen frame worth of drawing. done/total = pipelines, shadersDone/shadersTotal the
       shader sub-count; the shader count is used while it is running, else the pipeline count. */
    static Text of(String status, int done, int total, int shadersDone, int shadersTotal,
                   long elapsedMillis) {
        if ("done".equals(status)) {
            return new Text("SHADERS READY",
                    total > 0 ? done + " / " + total : "",
                    "Starting the game...", 1000);
        }
        String elapsed = "Elapsed " + clock(elapsedMillis);
        int progressDone;
        int progressTotal;
        String unit;
        // The shader count is used only while it is unfinished. Once shadersDone reaches
        // shadersTotal, the pipeline count takes over.
        if (shadersTotal > 0 && shadersDone < shadersTotal) {
            progressDone = shadersDone;
            progressTotal = shadersTotal;
            unit = "shaders";
        } else if (total > 0) {
            // Clamped to 0..total, so the fill never passes 1000 and never goes below 0.
            progressDone = Math.min(Math.max(done, 0), total);
            progressTotal = total;
            unit = "pipelines";
        } else {
            // No totals yet: -1 means the bar shows no fill.
            return new Text(TITLE, "Starting...", elapsed, -1);
        }
        // Long arithmetic keeps done * 1000 from overflowing int. For example, 37 of 120 gives
        // 37000 / 120 = 308 permille, shown as 30%.
        int permille = (int) (progressDone * 1000L / progressTotal);
        String counts = progressDone + " / " + progressTotal + " " + unit
                + "  (" + (permille / 10) + "%)";
        String eta;
        if (progressDone >= progressTotal) {
            eta = "finishing...";
        } else {
            eta = estimate(progressDone, progressTotal, elapsedMillis);
        }
        String detail = elapsed;
        if (!eta.isEmpty()) {
            detail += "  -  " + eta;
        }
        return new Text(TITLE, counts, detail, permille);
    }

    /* ms * (total - done) / done, rounded up to whole minutes; a number is only printed
       once some progress has been made and at least ten seconds have passed. */
    static String estimate(int done, int total, long elapsedMillis) {
        if (done <= 0 || done >= total || elapsedMillis < 10_000L) {
            return "";
        }
        // For example, 20 s elapsed with 50 of 200 done gives 20000 * 150 / 50 = 60000 ms.
        long remainingMillis = (long) (1.0 * elapsedMillis * (total - done) / done);
        // Rounds up to whole minutes: 60000 ms is 1 minute, but 60001 ms is 2.
        long minutes = (remainingMillis + 59_999L) / 60_000L;
        return minutes <= 1 ? "about a minute left" : "about " + minutes + " min left";
    }

    static String clock(long millis) {
        long seconds = Math.max(0L, millis / 1000L);
        // 65000 ms gives "1:05". Negative input clamps to "0:00".
        return (seconds / 60L) + ":" + (seconds % 60L < 10L ? "0" : "") + (seconds % 60L);
    }

    static final class Text {
        /* permille is the fill of the bar, -1 for none yet */
        final String title;
        final String counts;
        final String detail;
        final int permille;

        Text(String title, String counts, String detail, int permille) {
            this.title = title;
            this.counts = counts;
            this.detail = detail;
            this.permille = permille;
        }
    }
}
