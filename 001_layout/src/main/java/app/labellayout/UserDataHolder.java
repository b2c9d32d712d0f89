package app.labellayout;

/**
 * A label whose placement is held as one value: the parameter of its label model.
 */
public interface UserDataHolder {
	Object getUserData();

	void setUserData( Object data );
}
