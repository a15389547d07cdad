package app.ui

/** The four onboarding steps, in order. */
enum class OnboardingStep { WELCOME, LANGUAGE, MODEL, TOUR }
