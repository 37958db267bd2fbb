package com.cyvolio.mediaplayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the action of the first alternative whose rule accepts the path, in the order they were
 * added.
 */
public class PlayerChooser {
	private final String mPath;
	private final List<PlayerAlternative> mAlternatives = new ArrayList<PlayerAlternative>();

	public interface PlayerAlternative {
		boolean rule(String path);

		void action();
	}

	public PlayerChooser(String path) {
		mPath = path;
	}

	public PlayerChooser addAlternative(PlayerAlternative alternative) {
		mAlternatives.add(alternative);
		return this;
	}

	public void decide() {
		for (PlayerAlternative alternative : mAlternatives) {
			if (alternative.rule(mPath)) {
				alternative.action();
				return;
			}
		}
	}
}
