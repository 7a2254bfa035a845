// Stand-in for the User Messaging Platform consent SDK (com.google.android.ump), which is not
// served here: no network; consent is not required, so forms are dismissed at once without error.
package com.google.android.ump;

/**
 * Empty, unlike UMP's FormError, which has an error code and message.
 */
public class FormError {}
