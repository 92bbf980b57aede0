package com.segment.analytics.kotlin.destinations.moengage

/** Stands for the partner's artefact on the app's class path, the class the SDK looks for. */
class MoEngageDestination
