package de.evlator.gong.model;

/**
 * The views of the app. Ordinals are stored in preferences ("toOpenView"), passed in intents and
 * used as numeric view tags of the navigation, and web pages name a view by its name: names and
 * order are fixed.
 * <p>
 * Ordinals: 0 klack, 1 overview, 2 highlights, 3 tvplaner, 4 sender, 5 search, 6 genres, 7 detail,
 * 8 subscription, 9 impressum, 10 privacy, 11 contact, 12 textscale.
 */
public enum KlackViewEnum {
	klack,
	overview,
	highlights,
	tvplaner,
	sender,
	search,
	genres,
	detail,
	subscription,
	impressum,
	privacy,
	contact,
	textscale
}
