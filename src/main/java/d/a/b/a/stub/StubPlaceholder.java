package d.a.b.a.stub;

/**
 * Has no members; only the implicit default constructor exists.
 */
public class StubPlaceholder {
}
