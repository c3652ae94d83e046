package common.matroska;

/**
 * Constants of the Matroska format; the element ids and types are registered in MatroskaDecoder.
 */
public interface MatroskaConstants {
}
