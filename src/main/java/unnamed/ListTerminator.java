package unnamed;

/**
 * Final subclass of ListBase that adds no members of its own.
 */
public final class ListTerminator extends ListBase {
}
