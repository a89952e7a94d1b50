/*
 * Checks TextDiff's multi-run differ on a change from 15.00 to 13.00, and the clock behind a timed
 * effect's span.
 */
package b.c.c.a.diff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.SpannableString;
import android.view.Gravity;
import android.widget.TextView;

import app.text.layout.StyledRun;
import app.text.layout.TextBounds;
import app.text.layout.TextBoundsPair;
import app.text.layout.TextLayoutOptions;
import app.text.style.SpanOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * A balance change split into runs: each run inside both texts gets its effects, a run past them
 * is skipped, and a timed effect's span advances with the time since it was first applied.
 */
@RunWith(RobolectricTestRunner.class)
public class DiffRunEffectsTest {

    /**
     * Builds a run whose old and new bounds are the same [start, end) range, with a SymbolDiffer
     * given the offset. Here the offset always equals start.
     */
    private static StyledRun run(int start, int end, int offset) {
        return new StyledRun(new TextBoundsPair(new TextBounds(start, end), new TextBounds(start, end)),
                new TextDiff.SymbolDiffer(offset));
    }

    @Test
    public void boundsPastTheLastCharAreOutOfRange() {
        // In "15.00", which has length 5, ends 1 and 4 lie inside, while end 5 already counts as
        // out of range.
        assertFalse(new TextBounds(0, 1).isOutOfRange("15.00"));
        assertFalse(new TextBounds(3, 4).isOutOfRange("15.00"));
        assertTrue(new TextBounds(3, 5).isOutOfRange("15.00"));
    }

    @Test
    public void runsInsideTheTextsGiveEffectsAndRunsPastThemAreSkipped() {
        List<StyledRun> runs = new ArrayList<>();
        // The runs cover index 0, index 3 and index 6. Index 6 lies past both five-character
        // texts, so that run adds no effect.
        runs.add(run(0, 1, 0));
        runs.add(run(3, 4, 3));
        runs.add(run(6, 7, 6));
        TextView view = new TextView(RuntimeEnvironment.getApplication());

        List<TextDiff.DiffEffect> effects =
                new TextDiff.MultiDiffer(runs).createEffects(view, "15.00", "13.00", new SpanOptions());

        // '5' to '3' is timed; '1', '0' and '0' keep fixed-width spans.
        List<Integer> timedAt = new ArrayList<>();
        // Collects the first span index of each timed effect.
        for (TextDiff.DiffEffect effect : effects) {
            if (effect instanceof TextDiff.TimedEffect) {
                timedAt.add(((TextDiff.TimedEffect) effect).span.range[0]);
            }
        }
        // Exactly one timed effect, at index 1 where 15.00 and 13.00 differ. There are four
        // effects in all, none from the run at 6.
        assertEquals(List.of(1), timedAt);
        assertEquals(4, effects.size());
    }

    @Test
    public void timedEffectAdvancesFromItsFirstApplyAfterItsDelay() throws Exception {
        TextLayoutOptions options = new TextLayoutOptions(Gravity.CENTER, false, true);
        // The effect at index 1 has no delay, while the effect at index 0 waits 10 000 ms before
        // it advances.
        TextDiff.TimedEffect now = new TextDiff.TimedEffect(1, "5", "3", 0L, options);
        TextDiff.TimedEffect delayed = new TextDiff.TimedEffect(0, "1", "2", 10_000L, options);
        SpannableString text = new SpannableString("13.00");
        now.applyTo(text);
        delayed.applyTo(text);
        // Sixty real milliseconds pass between the two applies. The first apply records the start,
        // so the undelayed span reports at least 60 ms, while the delayed span stays at 0 because
        // its 10 s have not passed.
        Thread.sleep(60);
        now.applyTo(text);
        delayed.applyTo(text);

        assertTrue("elapsed " + now.span.elapsedMillis, now.span.elapsedMillis >= 60);
        assertEquals(0, delayed.span.elapsedMillis);
    }
}
