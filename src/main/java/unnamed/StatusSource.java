package unnamed;

/**
 * Three operations, each reporting its outcome as a ValueType.
 */
public interface StatusSource {
    ValueType first();

    ValueType second();

    ValueType third();
}
