package com.app.urbanhello.services;

import com.app.urbanhello.models.Remi;

/**
 * Told when the user picks a device in the top bar.
 */
public interface RemiPickerListener {
    void onRemiSelected(Remi remi);
}
