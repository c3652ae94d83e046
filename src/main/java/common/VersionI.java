package common;

/**
 * Marks the programs of the toolkit, which name their version in their titles and help texts.
 */
public interface VersionI {
}
