package fi.weldania.mopsi.maps.osmtilemap;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A class defining a layer of TextItems that are to be shown in a map. 
 * 
 * 
 */
public class TextLayer implements MapLayer {
	/**
	 * The map into which the actual graphics is drawn.
	 */
	private OsmTileMap parent;

	/**
	 * The TextItems of this layer.
	 */
	private Vector textItems = new Vector();

	/**
	 * Creates an instance of TextLayer.
	 * 
	 * @param parent
	 *            The map to which the draw text.
	 */
	public TextLayer(OsmTileMap parent) {
		this.parent = parent;
	}

	/**
	 * Paints the Textlayer into the given Graphics object. The Image object
	 * given can be updated.
	 */
	public void paint(Graphics g) {
		g.setColor(0, 0, 0); // Black color

		// vertical position of the next row written at the top
		int linePos = 0;

		for (int i = 0; i < textItems.size(); i++) {
			MapText mapText = (MapText) textItems.elementAt(i);

			// geo-related texts are not drawn by this layer
			if (!mapText.isGeo()) {
				// The height is measured with rows wrapped to the full canvas width, and yPos is
				// moved up so the text ends at the bottom edge. This change is stored back into
				// the item.
				if (mapText.getyPos() + mapText.getHeight(parent.getWidth())> parent.getHeight()) { // if the text would go beyond the bottom edge of the canvas
					mapText.setyPos(parent.getHeight() - mapText.getHeight(parent.getWidth()));
				}
				// If background color is different from transparent, setting
				// and filling a rectangle in that color at first
				if (mapText.getBackColor() != -1) {
					g.setColor(mapText.getBackColor());
					// The background starts 2 px above yPos and spans the whole canvas width,
					// whatever xPos is.
					g.fillRect(0, mapText.getyPos()-2 , parent.getWidth(),
							mapText.getHeight(parent.getWidth()));
				}
				// Determine wether to place the text at the top of the
				// screen or to place it at user's discretion
				if (mapText.getxPos() > 0 && mapText.getyPos() > 0) {
					// If the user has defined where to write the text,
					// placing at that position
					String[] rows = mapText.getTextRows(parent.getWidth()-2-mapText.getxPos());

					// Rows wrap to the width left after xPos plus a 2 px margin. Each row sits
					// font height plus 2 below the previous one: with a 12 px font, rows start at
					// yPos, yPos+14 and yPos+28.
					for (int j = 0; j < rows.length; j++) {
						g.setColor(mapText.getColor());
						g.setFont(mapText.getFont());
						g.drawString(rows[j], mapText.getxPos() + 2,
								mapText.getyPos()
										+ j
										* (2 + mapText.getFont().getHeight()),
								Graphics.LEFT | Graphics.TOP);

					}

				} else {
					// Printing the current text at the top of the screen
					String[] rows = mapText.getTextRows(parent.getWidth()-4);

					// Items without a position stack at the top, because linePos carries over from
					// one item to the next.
					for (int j = 0; j < rows.length; j++) {
						g.setColor(mapText.getColor());
						g.setFont(mapText.getFont());
						g.drawString(rows[j], 4, linePos,
								Graphics.LEFT | Graphics.TOP);
						linePos += mapText.getFont().getHeight() + 2;
					}
				}

			}
		}
	}

	/**
	 * This method returns texts stored into this layer.
	 * 
	 * @return This layer's text items.
	 */
	public Vector getTextItems() {
		// This returns the live Vector, so callers add and remove items in it directly.
		return textItems;
	}

	/**
	 * Clears the content of this layer.
	 */
	public void reset() {
		textItems.removeAllElements();
	}

}
