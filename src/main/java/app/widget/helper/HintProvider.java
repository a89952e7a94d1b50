package app.widget.helper;

/**
 * A view parent that supplies the hint text for editors inside it.
 */
public interface HintProvider {
    CharSequence getHintText();
}
