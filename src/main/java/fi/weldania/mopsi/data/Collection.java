package fi.weldania.mopsi.data;

/**
 * A collection that the collected data (photos, routes) belongs to.
 */
public class Collection {

	private final long id;
	private final String name;
	private final String description;
	private final short type;
	private final long userId;

	/**
	 * @param id          id of the collection, -1 for the default one
	 * @param name        name of the collection
	 * @param description description of the collection
	 * @param type        type of the collection
	 * @param userId      id of the user owning the collection
	 */
	public Collection(long id, String name, String description, short type, long userId) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.type = type;
		this.userId = userId;
	}
}
