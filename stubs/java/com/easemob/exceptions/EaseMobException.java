// Stand-in for the Easemob chat SDK: checked failure, e.g. a message attribute that is not set.
package com.easemob.exceptions;

public class EaseMobException extends Exception {
    public EaseMobException(String message) {
        super(message);
    }
}
