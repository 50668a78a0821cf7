/*
 * Holds an inner LevyControl whose constructor runs an empty initializer.
 */
package com.pridara.pra_vender.Utils;

public class DeviceControl {
	
	public class LevyControl {
				
			
			public LevyControl(){
				initLevyControl();
			}
			
			public void initLevyControl(){
				
			}

		
	
	}
	
}
