/*
 * Phone variant of the search results screen, with all behaviour inherited.
 */
package de.evlator.tvdigital.app;

public class SearchResultActivityPhone extends SearchResultNGActivity {

}
