// Stand-in for the media player engine's stream metadata fields (none are named by the code).
package media.engine.core.streaminfo;

public enum MetadataField {
}
