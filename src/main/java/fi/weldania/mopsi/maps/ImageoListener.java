package fi.weldania.mopsi.maps;

/**
 * Interface for joystick or touch screen orientation
 */
public abstract interface ImageoListener
{
	public abstract void confirmDirection();
}
