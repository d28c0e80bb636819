/*
 * Declares the app's CMP helper, using AbstractCmpHelper unchanged.
 */
package de.evlator.tvdigital.model

import de.evlator.util.AbstractCmpHelper

class CmpHelper : AbstractCmpHelper()
