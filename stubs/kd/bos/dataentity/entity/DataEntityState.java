// Stand-in for the platform's data entity state: whether the object was changed since load or save.
package kd.bos.dataentity.entity;

public class DataEntityState {

	private boolean changed;

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}
}
