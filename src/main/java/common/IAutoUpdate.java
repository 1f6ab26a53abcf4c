package common;

/**
 * A check ends either in noUpdate or in the update dialog, whose buttons call updateDialogOnClick.
 */
public interface IAutoUpdate {

	/**
	 * The answer to the update question: true when the user chose to update.
	 */
	public void updateDialogOnClick(boolean isUpdate);

	/**
	 * No newer version, or the check failed.
	 */
	public void noUpdate();
}
