/*
 * Static track hook for a label and a product code; its body is empty.
 */
package com.sylator.khmersongpro.utility;

public class EventLogger {
     public static void track(String label, String productcode) {
     }
}
