/*
 * The rule sets that route profiles can name: one {"tag", "url"} entry per line, the form that
 * RuleSetCatalog.ENTRY matches, where the first URL of a tag wins. data.documents seeds
 * files/routeprofiles/srslist.h from this asset whenever the two differ. The app bundles no rule
 * set of its own, so the list holds no entry.
 */
