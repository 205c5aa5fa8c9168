/*
 * Holds a model together with a validity flag and a message. All three are set once in the
 * constructor and are only read through getters.
 */
package com.calmezo.airapp.utils;

public class ModelValidator <T> {

    private T model;
    private boolean valid;
    private String message;

    public ModelValidator (T model, boolean valid, String message)
    {
        this.model = model;
        this.valid = valid;
        this.message = message;
    }

    public T getModel()
    {
        return model;
    }

    public boolean isValid()
    {
        return valid;
    }

    public String getMessage()
    {
        return message;
    }
}
