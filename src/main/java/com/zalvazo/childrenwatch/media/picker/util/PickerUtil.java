/*
 * Formats a byte count as a short size label in 1024-based units: whole kilobytes, megabytes to
 * one decimal, gigabytes to two decimals, and 0B for zero or negative counts.
 */
package com.zalvazo.childrenwatch.media.picker.util;

import java.math.BigDecimal;

public class PickerUtil {
    
    public static String getFileSizeString(long fileSize) {
             
        String fileSizeString;  
        if (fileSize <= 0) {  
        	fileSizeString = "0B";  
        }else if (fileSize < 1024) {  
        	fileSizeString = fileSize + "B";  
        } else if (fileSize >= 1024 && fileSize < 1024 * 1024) {  
        	double dout = fileSize * 1.0 / 1024;
    		BigDecimal bd = new BigDecimal(dout);
    		// Rounds half up to a whole kilobyte, so 1536 bytes gives 1.5 and prints as 2K, while
    		// 1048575 bytes gives about 1023.999 and prints as 1024K.
    		bd = bd.setScale(0, BigDecimal.ROUND_HALF_UP);
        	fileSizeString = (int)bd.doubleValue() + "K";  
        } else if (fileSize >= 1024 * 1024 && fileSize < 1024 * 1024 * 1024) {  
        	double dout = fileSize * 1.0 / (1024 * 1024);
    		BigDecimal bd = new BigDecimal(dout);
    		bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
        	fileSizeString = bd.doubleValue() + "M";  
        } else {  
        	double dout = fileSize * 1.0 / (1024 * 1024 * 1024);
    		BigDecimal bd = new BigDecimal(dout);
    		bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
        	fileSizeString = bd.doubleValue() + "GB";  
        }  
        return fileSizeString;  
                 
}
}
