package layout.organic2;

/**
 * SpringEmbedder specific settings defaults.
 */
public class SpringSettings extends SpringSettingsBase {

	//scale factor from which damping and step size
	//are derived
	private double scale;
	
	public SpringSettings() {
		setTimeLimit(Long.MAX_VALUE);
		setScale(1);
	}
	
	public double getScale() {
		return scale;
	}
	
	public void setScale(double w) {
		scale = w;
		applyScale(w);
	}
	
	private void applyScale(double w) {
		//adjust damping
		double max = .5;
		double min = .02;
		// Linear in w: w=0 gives damping 0.5 and step 0.2, w=1 gives 0.02 for both; w>1 goes
		// lower.
		setDamping(max - (max-min)*w);
		
		//adjust stepsize
		max = 0.2;
		min = 0.02;
		setStepSize(max - (max-min)*w);
		
	

	}
}
