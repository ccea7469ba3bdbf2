package fi.weldania.mopsi.data;

/**
 * This interface provides a listener for getting bus data
 *
 */
public interface BusDataListener {

		 /**
         * This method handles received bus lines.
         。
         * @param lines list of the received bus lines
         */
        public void busLinesReceived(BusLine lines);
}
