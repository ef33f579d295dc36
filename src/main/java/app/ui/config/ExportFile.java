/*
 * Gives a common view of an exportable file: the name to save it under and its MIME type.
 */
package app.ui.config;

public interface ExportFile {
    String getFileName();
    String getMimeType();
}
