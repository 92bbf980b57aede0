/*
 * Gives two compliance choices, GDPR or OTHER, as enum constants.
 */
package com.moengage.core.internal.model

enum class ComplianceType {
    GDPR, OTHER
}
