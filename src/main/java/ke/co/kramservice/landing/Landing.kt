package ke.co.kramservice.landing

/**
 * Reading this before it is assigned throws UninitializedPropertyAccessException.
 */
public lateinit var user_pin: String
