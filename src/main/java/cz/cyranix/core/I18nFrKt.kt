/*
 * Holds the French text for the user interface as a read-only map from short string keys to French
 * phrases. Each key's prefix groups it by screen or feature: m_ for menu entries, wz_ for the
 * setup wizard, lic_ for licence and trial state, st_ for status, upd_ for update messages, l_ and
 * pos_ for subtitle look and position, t_ for translation settings, and h_ for history. Most
 * update messages come in pairs. The plain key is worded for a television, and the _ph key says
 * the same thing for a phone. Kotlin builds the map once, with mapOf, when the file's top-level
 * properties are initialised.
 */
package cz.cyranix.core

/**
 * mapOf keeps insertion order. If a key appears twice, the last value wins, so adding a key that
 * already exists quietly replaces the earlier text instead of failing. Calling get with a key that
 * is not present returns null. The lic_trial value contains %d, so it needs String.format with one
 * integer: 3 gives "Période d’essai : 3 jours restants", and without formatting the %d shows up
 * literally. inst_text holds four numbered steps separated by \n, so it breaks into lines wherever
 * the text is shown with newlines honoured. Most values use typographic apostrophes (’), not ASCII
 * ones.
 */
val I18N_FR: Map<String, String> = mapOf(
    // Navigation
    "m_home" to "Accueil", "m_zones" to "Zones de sous-titres", "m_look" to "Sous-titres",
    "m_translate" to "Traduction", "m_settings" to "Réglages", "m_history" to "Historique",
    // Pomocník
    "wz_title" to "Assistant de configuration",
    "wz_s1" to "Affichage des sous-titres", "wz_s2" to "Traduction hors ligne",
    "wz_s3" to "Branchement de la PlayStation", "wz_s4" to "Terminé",
    "wz_perm_open" to "Ouvrir les réglages du téléviseur",
    "wz_done_auto" to "L’application trouve toute seule les sous-titres à l’écran : rien d’autre à régler.",
    "wz_next" to "Continuer", "wz_back" to "Retour", "wz_skip" to "Passer l’assistant",
    "wz_skip_step" to "Continuer sans cela", "wz_finish" to "Terminer",
    "wz_again" to "Relancer l’assistant de configuration",
    "z_auto" to "Trouver les sous-titres automatiquement",
    "z_auto_desc" to "L’application repère toute seule où se trouvent les sous-titres à l’écran et s’en souvient. Régler la zone à la main désactive le mode automatique.",
    // Licence / paywall
    "m_license" to "Licence",
    "lic_trial" to "Période d’essai : %d jours restants",
    "lic_trial_sub" to "L’application est gratuite pendant 5 jours. Il faudra ensuite un abonnement ou un code de déverrouillage.",
    "lic_unlocked" to "L’application est déverrouillée",
    "lic_unlocked_sub" to "Version complète sans limites. Merci !",
    "lic_expired" to "La période d’essai est terminée",
    "lic_expired_sub" to "Pour continuer, il faut un abonnement ou un code de déverrouillage.",
    "lic_open" to "Déverrouiller l’application",
    "lic_pay" to "Abonnement",
    "lic_pay_soon" to "Abonnement à 49 Kč par mois : le paiement sera bientôt disponible.",
    "lic_code" to "Code de déverrouillage", "lic_code_hint" to "Saisir le code",
    "lic_enter" to "Déverrouiller", "lic_ok" to "Déverrouillé ✔",
    "lic_bad" to "Ce code n’est pas valide.",
    "m_help" to "Installation",
    // Stav
    "st_running" to "La traduction est active", "st_paused" to "En pause",
    "st_paused_sub" to "La traduction attend. Reprise avec le bouton ci-dessous.",
    "st_ready" to "Prêt", "st_setup" to "Il reste des réglages à faire",
    "b_go_game" to "Retour au jeu (HDMI)", "b_testcard" to "Essai sur un exemple (sans jeu)",
    // Profil (univerzální) + vlastní slovník
    "t_game" to "Jeu",
    "game_universal" to "Universel (tous les jeux)",
    "t_game_desc" to "Les noms du jeu choisi ne sont pas traduits. Le profil universel connaît les noms des jeux les plus populaires ; le profil d’un jeu précis est plus exact.",
    "t_dict" to "Dictionnaire personnel",
    "t_dict_desc" to "Si quelque chose est mal traduit, il suffit de saisir ici l’expression anglaise ou la phrase entière et la bonne traduction. L’application l’utilisera toujours.",
    "t_dict_en" to "En anglais (expression ou phrase)",
    "t_dict_tr" to "Bonne traduction",
    "t_dict_add" to "Ajouter au dictionnaire",
    "t_dict_del" to "Cliquer sur une entrée pour la supprimer.",
    // Aktualizace appky
    "upd_new" to "Une nouvelle version est disponible",
    "upd_btn" to "Mettre à jour",
    "upd_down" to "Téléchargement de la nouvelle version",
    "upd_inst" to "Téléchargée. Confirmer l’installation dans la fenêtre affichée par le téléviseur.",
    "upd_net" to "Impossible de télécharger la nouvelle version. Vérifier la connexion internet du téléviseur et réessayer.",
    "upd_space" to "Il n’y a pas assez d’espace sur le téléviseur. Libérer au moins 100 Mo et réessayer.",
    "upd_sig" to "Cette version a une signature différente de celle installée, le téléviseur ne l’installera donc pas par-dessus l’ancienne. Il faut désinstaller une seule fois l’ancienne version et installer la nouvelle manuellement depuis l’adresse ci-dessous ; il faudra refaire l’association avec la PlayStation. Les mises à jour suivantes se feront ensuite d’ici.",
    "upd_cancel" to "L’installation a été annulée. Choisir Mettre à jour et la confirmer dans la fenêtre du téléviseur.",
    "upd_fail" to "La mise à jour a échoué. Réessayer ou installer la nouvelle version manuellement depuis l’adresse ci-dessous. Si le téléviseur refuse l’installation : Paramètres → Applications → Sécurité et restrictions → Sources inconnues → autoriser CyraNix.",
    "upd_inst_ph" to "Téléchargée, installation en cours. Le système peut demander une confirmation – la fenêtre met parfois un moment à apparaître.",
    "upd_net_ph" to "Impossible de télécharger la nouvelle version. Vérifier la connexion Internet et réessayer.",
    "upd_space_ph" to "Pas assez d’espace sur le téléphone. Libérer au moins 100 Mo et réessayer.",
    "upd_sig_ph" to "Cette version a une signature différente de celle installée, le téléphone ne l’installera donc pas par-dessus. Désinstaller une fois l’ancienne version et installer la nouvelle à la main depuis l’adresse ci-dessous. Les mises à jour suivantes fonctionneront à nouveau d’ici.",
    "upd_cancel_ph" to "L’installation a été annulée. Choisir Mettre à jour et la confirmer dans la fenêtre du système.",
    "upd_fail_ph" to "La mise à jour a échoué. Réessayer, ou installer la nouvelle version à la main depuis l’adresse ci-dessous. Si le téléphone n’autorise pas l’installation : Paramètres → Applications → Installer des applis inconnues → autoriser CyraNix.",
    "upd_test" to "version test", "upd_done" to "Mise à jour vers la version",
    // Hlášení chyb
    "rep_btn" to "Créer un rapport d’erreur",
    "rep_saved" to "Rapport enregistré dans le fichier :",
    // Tlačítka
    "b_start" to "Lancer la traduction", "b_pause" to "Mettre en pause",
    "b_resume" to "Reprendre", "b_stop" to "Arrêter",
    "chk_overlay" to "Affichage des sous-titres par-dessus les autres applications",
    "chk_model" to "Modèle de langue pour la traduction hors ligne",
    "fix" to "Corriger", "download" to "Télécharger", "set_up" to "Configurer", "ok" to "C’est bon",
    "prep_model" to "Préparation du modèle de langue (environ 30 Mo la première fois)…",
    "model_fail" to "Le modèle de langue n’a pas pu être téléchargé. Vérifier la connexion internet.",
    "need_overlay" to "Il faut d’abord autoriser l’affichage des sous-titres (Réglages → Autorisations).",
    // Oblast titulků: obnova výchozího nastavení
    "z_reset" to "Rétablir les zones par défaut",
    "z_reset_done" to "Zones rétablies par défaut.",
    // Vzhled titulků
    "l_size_auto" to "Texte de la même taille que l’original", "l_size" to "Taille du texte",
    "l_opacity" to "Opacité de la bande",
    "l_original" to "Afficher aussi l’original anglais", "l_orig_size" to "Taille de l’original",
    "l_speaker" to "Noms des personnages en couleur",
    "l_hold" to "Laisser la traduction plus longtemps à l’écran",
    "l_pad" to "Marge du bandeau", "l_lang" to "Langue de la traduction",
    "l_ui_lang" to "Langue de l’application", "l_pos" to "Position des sous-titres",
    "pos_over" to "Sur les sous-titres anglais",
    "pos_above_text" to "Juste au-dessus du sous-titre anglais",
    "pos_above" to "Au-dessus de la zone de lecture (la barre reste fixe)",
    "pos_top" to "En haut de l’écran", "pos_custom" to "Personnalisée (réglée à la main)",
    "l_width" to "Largeur de la bande", "l_color" to "Couleur du texte",
    "color_0" to "Blanc", "color_1" to "Jaune", "color_2" to "Vert", "color_3" to "Bleu",
    "l_bold" to "Texte en gras",
    "l_reset" to "Rétablir l’apparence par défaut des sous-titres",
    "demo_line" to "On a besoin d’argent, Jonas. De beaucoup d’argent. Et vite.",
    // Překladač
    "t_mode" to "Mode de traduction",
    "t_offline_desc" to "La traduction se fait directement dans le téléviseur, rien n’est payant et rien n’est envoyé. Les noms de personnages et de lieux restent en version originale, et l’argot du Far West est converti en anglais standard avant la traduction.",
    "t_model_missing" to "manquant : à télécharger (une seule fois, environ 30 Mo)",
    // Statistiky
    "t_stats" to "Statistiques", "t_lines" to "Sous-titres traduits",
    "t_hits" to "Depuis la mémoire (gratuit, instantané)",
    "t_reset_stats" to "Remettre les statistiques à zéro",
    "t_clear_memory" to "Effacer la mémoire de traduction", "t_cleared" to "C’est fait.",
    // Nastavení
    "s_a11y" to "Affichage via l’Accessibilité (recommandé pour Google TV et Chromecast)",
    "s_overlay" to "Affichage par-dessus les autres applications",
    "s_behavior" to "Comportement", "s_debug" to "Mode diagnostic",
    // Testovací verze appky (opt-in)
    "s_test" to "Versions de test",
    "s_test_desc" to "L’application proposera aussi des versions encore en cours de test. Elles peuvent contenir des erreurs.",
    "on" to "OUI", "off" to "NON",
    // Návody
    "a11y_hint" to "Dans les réglages du téléviseur, chercher Accessibilité → CyraNix et l’activer.",
    "overlay_hint" to "Activer « Affichage par-dessus les autres applications », puis revenir.",
    "adb_title" to "Autorisation depuis un ordinateur",
    "adb_text" to "Ce téléviseur n’a pas d’écran pour cette autorisation. Il reste l’Accessibilité ou l’autorisation via ADB :",
    // Historie
    "h_empty" to "Rien ici pour l’instant. Les sous-titres s’enregistrent ici pendant le jeu.",
    "h_clear" to "Effacer l’historique",
    // Nápověda k instalaci
    "inst_text" to "1. Si une fenêtre Play Protect apparaît, choisir « Plus de détails » → « Installer quand même ».\n2. Si cette option n’y est pas : ouvrir Google Play → icône du compte → Play Protect → roue dentée → désactiver « Analyser les applis avec Play Protect », installer, puis réactiver l’analyse.\n3. Si le téléviseur signale une « installation depuis des sources inconnues » : Paramètres → Applications → Sécurité et restrictions → Sources inconnues → autoriser l’application qui sert à installer (Downloader ou le gestionnaire de fichiers).\n4. Si l’installation se termine par une erreur : libérer de l’espace sur le téléviseur ou désinstaller l’ancienne version et réinstaller.",
    // Oznámení
    "n_running" to "CyraNix est actif",
    "n_paused" to "CyraNix – en pause",
    "n_text" to "Les sous-titres anglais sont en cours de traduction."
)
