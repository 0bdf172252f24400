package editormodels;

/**
 * Holds the model of the ROM that is open.
 */
public final class GameEditorModelManager {

	private static GameEditorModel model;

	private GameEditorModelManager() {
	}

	/** @return the current model, or null when no ROM is open */
	public static GameEditorModel getGameEditorModel() {
		return model;
	}

	/** Makes the given model the current one. */
	public static void setGameEditorModel(GameEditorModel gameEditorModel) {
		model = gameEditorModel;
	}
}
