package editor;

import editormodels.GameEditorModel;

import javax.swing.JFrame;

import cyreno.CyrenoEditorModel;

/**
 * Instantiates game-specific editor models
 */
public final class GameEditorModels {
    private GameEditorModels() {
        // utility class - prevent instantiation
    }

    /**
     * Initializes a game editor model for the given game identifier
     */
    public static GameEditorModel create(long id, JFrame frame) {
        // Only this one identifier has a model. Any other id returns null, so callers must handle
        // null.
        if (id == 1461220908L) {
            return new CyrenoEditorModel(frame);
        }
        return null;
    }
}
