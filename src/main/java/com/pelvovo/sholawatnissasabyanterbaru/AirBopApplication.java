package com.pelvovo.sholawatnissasabyanterbaru;

import android.app.Application;

/**
 * Base of the application class. It stood for a push-notification SDK that is not part of this
 * build; with none of its members called, it is a plain Application.
 */
public class AirBopApplication extends Application
{
}
