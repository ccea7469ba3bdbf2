/*
 * Callback that receives a Vector of keywords once they are available.
 */
package fi.weldania.mopsi.connection;

import java.util.Vector;

public interface DespRecommendListener {
	public void keywordsReceived(Vector keywords);
}
