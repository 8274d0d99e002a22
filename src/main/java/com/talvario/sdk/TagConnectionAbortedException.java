/*
 * Checked exception that carries only a message string.
 */
package com.talvario.sdk;

class TagConnectionAbortedException extends Exception {
   TagConnectionAbortedException(String string) {
      super(string);
   }
}
