import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_fr extends ResourceBundle
{
	private static final String[] pluralMsgIDs = {
		"+{0} days",
		"Sources connected",
		"+{0} roasts",
		"{0} unsynchronized files are still waiting for upload!",
		"Every {0} roasts",
	};
	
	public static final String[] get_msgid_plural_table() {
		return pluralMsgIDs;
	}
	private static final Object[] table;
	static
	{
		final Object[] data = new Object[3118];
		data[0] = "";
		data[1] =
			"Project-Id-Version: roasting-intelligence\n"
			+ "Report-Msgid-Bugs-To: \n"
			+ "PO-Revision-Date: 2024-09-30 13:01\n"
			+ "Last-Translator: \n"
			+ "Language-Team: French\n"
			+ "Language: fr_FR\n"
			+ "MIME-Version: 1.0\n"
			+ "Content-Type: text/plain; charset=UTF-8\n"
			+ "Content-Transfer-Encoding: 8bit\n"
			+ "Plural-Forms: nplurals=2; plural=(n > 1);\n"
			+ "X-Crowdin-Project: roasting-intelligence\n"
			+ "X-Crowdin-Project-ID: CROWDIN_PROJECT_ID\n"
			+ "X-Crowdin-Language: fr\n"
			+ "X-Crowdin-File: /develop/po/roastingintelligence.pot\n"
			+ "X-Crowdin-File-ID: 452\n";
		data[6] = "Card (up to 5 slots)";
		data[7] = "Carte (jusqu'à 5 connecteurs)";
		data[18] = "Between batch protocols of up to 15 minutes can be recorded.";
		data[19] = "Des protocoles entre broches peuvent être enregistrées jusqu'à 15 minutes.";
		data[20] = "Working days";
		data[21] = "Jours de travail";
		data[22] = "Save roast";
		data[23] = "Enregistrer la torréfaction";
		data[30] = "Phidgets/Delta controls (USB port on the back)";
		data[31] = "Commandes Phidgets/Delta (port USB à l'arrière)";
		data[36] = "Inlet temp.";
		data[37] = "Temp. d’entrée";
		data[44] = "Y-axis";
		data[45] = "Axe\u00a0Y";
		data[46] = "Slave Id inlet temp.";
		data[47] = "ID esclave Temp. d'entrée";
		data[52] = "Lower fan speed limit";
		data[53] = "Limite inférieure de vitesse de ventilateur";
		data[54] = "Negative values allowed! All times are recalculated in relation to this value.";
		data[55] = "Valeurs négatives autorisées\u00a0! Tous les minutages sont recalculés par rapport à cette valeur.";
		data[56] = "Select machine";
		data[57] = "Sélectionner une machine";
		data[60] = "Storage format";
		data[61] = "Format d’enregistrement";
		data[64] = "Garanti PIDs";
		data[65] = "Garanti PIDs";
		data[72] = "Hints";
		data[73] = "Astuces";
		data[84] = "Cancel";
		data[85] = "Annuler";
		data[88] = "Open keyboard shortcuts";
		data[89] = "Ouvrir les raccourcis clavier";
		data[90] = "Recommended";
		data[91] = "Recommandé";
		data[92] = "Information";
		data[93] = "Informations";
		data[94] = "The installed Phidgets driver ({0}) is older than the minimum recommended version ({1})!";
		data[95] = "Le pilote de Phidgets installé ({0}) est plus ancien que la version minimum recommandée ({1}) !";
		data[96] = "Error setting up measurement source: {0}";
		data[97] = "Impossible de configurer la source de mesure\u00a0: {0}";
		data[98] = "Mark on reference's temp.";
		data[99] = "Marquer sur la température de la référence.";
		data[100] = "The first crack prediction needs to be enabled for the flick prediction to work. The flick prediction appears ~2 minutes before first crack.";
		data[101] = "La prédiction du premier crack doit être activée pour que la prédiction de pic fonctionne. La prédiction de pic apparaît environ 2 minutes avant le premier crack.";
		data[104] = "What's New?";
		data[105] = "Quoi de neuf\u00a0?";
		data[112] = "Close";
		data[113] = "Fermer";
		data[114] = "Discard";
		data[115] = "Ignorer";
		data[116] = "Replay";
		data[117] = "Replay";
		data[120] = "Type";
		data[121] = "Type";
		data[128] = "Support";
		data[129] = "Assistance";
		data[130] = "Remember credentials";
		data[131] = "Rester connecté";
		data[136] = "Roast technician";
		data[137] = "Torréfacteur";
		data[144] =
			"Your pre-roast screen is now more efficient: whether you roast using “Between Batch Protocols” or not, you can now visualize key information on sizable areas on each side of the screen.\n\n"
			+ "Also, you no longer need to choose between key information and your reference curve chart: open it on a separate dialog, enlarge and analyze it in close detail.";
		data[145] =
			"Votre écran de pré-torréfaction est désormais plus efficace\u00a0: que vous utilisiez ou non «\u00a0Protocole entre broches\u00a0», vous pouvez désormais visualiser les informations clés sur des zones importantes de chaque côté de l'écran.\n\n"
			+ "De plus, vous n'avez plus besoin de choisir entre les informations clés et votre graphique de courbe de référence\u00a0: ouvrez-le dans une boîte de dialogue séparée, agrandissez-le et analysez-le en détail.";
		data[146] = "Stop bits";
		data[147] = "Bits d’arrêt";
		data[148] = "Turning point";
		data[149] = "Point de balance";
		data[150] = "Ctrl+3";
		data[151] = "Ctrl+3";
		data[158] = "Drying, Maillard, Development time";
		data[159] = "Séchage, réaction de Maillard, temps de développement";
		data[164] = "Auto-mark development events (only based on bean temperature available)";
		data[165] = "Marquage automatique des événements de dévelopement (sur la base des températures de grain disponibles uniquement)";
		data[170] = "Events";
		data[171] = "Événements";
		data[200] = "San Franciscan PID";
		data[201] = "Régulateur PID San\u00a0Franciscan";
		data[212] = "About Rate of Rise (RoR)";
		data[213] = "À propos de la Vitesse de chauffe (RoR)";
		data[214] = "Do you really want to close the application?";
		data[215] = "Voulez-vous vraiment fermer l’application\u00a0?";
		data[224] = "When you assign a roast as a reference, you will see information like statistics, goals, comments and more.";
		data[225] = "Quand vous assignez une torréfaction en référence, vous pouvez voir des informations comme les statistiques, les objectifs, les commentaires et bien plus encore.";
		data[228] = "Missed goals";
		data[229] = "Objectifs manqués";
		data[230] = "Please select a machine!";
		data[231] = "Veuillez sélectionner une machine\u00a0!";
		data[232] = "Syncing data ...";
		data[233] = "Synchronisation en cours…";
		data[240] = "Water activity";
		data[241] = "Activité de l’eau";
		data[242] = "Setting a reference curve";
		data[243] = "Définir une courbe de référence";
		data[244] =
			"The support ticket could not be created!\n"
			+ "Please try again or contact us directly\n"
			+ "by sending an email to support@pelviria.com.";
		data[245] =
			"La création du ticket d’assistance a échoué\u00a0!\n"
			+ "Veuillez réessayer ou nous contacter directement\n"
			+ "à support@vendor.example.";
		data[248] = "A new powerful AI tool: the Tracking Assistant";
		data[249] = "Un nouvel outil puissant avec IA\u00a0: L'assistant de suivi";
		data[252] = "Hint: Credentials are the same as for the Pelviria web platform.";
		data[253] = "Astuce\u00a0: Ces identifiants sont les mêmes que ceux de la plateforme en ligne Pelviria.";
		data[262] = "Start weight is negative!";
		data[263] = "Le poids initial est négatif\u00a0!";
		data[264] = "Attach sidebar";
		data[265] = "Attacher la barre latérale";
		data[272] = "Remaining";
		data[273] = "Restant";
		data[274] = "Dismiss";
		data[275] = "Ignorer";
		data[278] = "Integer (16-bit)";
		data[279] = "Nombre entier (16-bit)";
		data[280] = "Done";
		data[281] = "Terminé";
		data[288] = "Click anywhere on the chart to add a comment.";
		data[289] = "Cliquez n’importe où sur le graphique pour ajouter un commentaire.";
		data[292] = "Customizing readouts";
		data[293] = "Personnalisation des affichages";
		data[300] = "In progress";
		data[301] = "En cours";
		data[302] = "Roast";
		data[303] = "Torréfaction";
		data[310] = "This is an outdated beta version and is no longer supported!\n\nRemove the software and install the current version from the following URL:";
		data[311] = "Vous disposez d’une version bêta obsolète qui n’est plus prise en charge!\n\nSupprimez le programme et installez la dernière version en cliquant sur le lien suivant:";
		data[312] = "Description";
		data[313] = "Description";
		data[316] = "Click anywhere on the chart to add a comment";
		data[317] = "Cliquez n’importe où sur le graphique pour ajouter un commentaire";
		data[324] = "Keyboard\u0004Ctrl";
		data[325] = "Ctrl";
		data[326] = "Decimal with 2 digits (32-bit)";
		data[327] = "Décimale à 2\u00a0chiffres (32-bit)";
		data[328] = "Voltage divider (All models since 2018)";
		data[329] = "Diviseur de tension (tous les modèles depuis 2018)";
		data[330] = "Won't do";
		data[331] = "Ne fera pas";
		data[334] = "Slave Id bean temp.";
		data[335] = "ID esclave Temp. du grain";
		data[338] = "Bean temperature and RoR prediction curves";
		data[339] = "Courbes de prédiction de la température des grains et de la RoR";
		data[340] = "Duration";
		data[341] = "Durée";
		data[348] = "Reset temperatures";
		data[349] = "Réinitialiser les températures";
		data[352] =
			"The machine configuration file could not be read.\n"
			+ "Please select your machine to re-load the preferences.";
		data[353] =
			"Le fichier de configuration de la machine n'a pas pu être lu.\n"
			+ "Veuillez sélectionner votre machine pour recharger les préférences.";
		data[362] = "Time";
		data[363] = "Temps";
		data[364] = "Roast value 2";
		data[365] = "Couleur torréfaction 2";
		data[372] = "Kirsch+Mausser UG22 PLC";
		data[373] = "PLC Kirsch+Mausser UG22";
		data[374] = "Add";
		data[375] = "Ajouter";
		data[376] = "Profile without reference";
		data[377] = "Profil sans référence";
		data[378] = "Log";
		data[379] = "Journal";
		data[380] = "Hostname/IP address";
		data[381] = "Nom d’hôte/adresse\u00a0IP";
		data[382] = "This roast did not miss any goals.";
		data[383] = "Cette torréfaction n'a manqué aucun objectif.";
		data[384] = "For more information about the flick, follow the manual’s link in Preferences > Smart Predictions.";
		data[385] = "Pour plus d'informations sur le pic, suivez le lien du manuel dans Préférences > Prédictions intelligentes.";
		data[388] = "Goals";
		data[389] = "Objectifs";
		data[390] = "Version outdated";
		data[391] = "Version obsolète";
		data[392] = "Statistics";
		data[393] = "Statistiques";
		data[398] = "Production";
		data[399] = "Production";
		data[404] = "Green lots";
		data[405] = "Lots de café vert";
		data[408] = "Modulation";
		data[409] = "Modulation";
		data[410] = "End weight is negative!";
		data[411] = "Le poids final est négatif\u00a0!";
		data[412] = "Start time";
		data[413] = "Heure de début";
		data[416] = "Logout";
		data[417] = "Se déconnecter";
		data[426] = "Error marking reference:";
		data[427] = "Erreur de marquage de référence :";
		data[428] = "Minimum temperature has to be less than maximum temperature!";
		data[429] = "La température minimale doit être inférieure à la température maximale\u00a0!";
		data[444] = "MCR Series (data port on control panel)";
		data[445] = "MCR Series (port de données sur le panneau de commande)";
		data[446] = "Detailed (up to 12 slots)";
		data[447] = "Détaillé (jusqu'à 12 connecteurs)";
		data[448] = "A flick can be influenced by gas management around the first crack event.";
		data[449] = "Un pic de RoR peut être influencé par la gestion du gaz vers le moment du premier crack.";
		data[456] = "The measurement readouts are vital to control the conditions of your roasting machines. Once they are enabled, rearrange them in your RI preferences in the order that suits your needs. We’ll continue working on more customizations.";
		data[457] = "Les affichages des mesures sont essentiels pour contrôler les conditions de vos torréfacteurs. Une fois qu'ils sont activés, réorganisez-les dans vos préférences RI dans l'ordre qui vous convient. Nous continuerons à travailler sur d'autres personnalisations.";
		data[458] = "Latest production cupping";
		data[459] = "Dernière dégustation";
		data[468] = "Select color";
		data[469] = "Sélectionner la couleur";
		data[476] = "Keyboard\u0004Esc";
		data[477] = "Échap";
		data[480] = "Dev. time ratio";
		data[481] = "Ratio temps dév.";
		data[482] = "Enable replay feature";
		data[483] = "Activer la fonction relecture";
		data[490] = "+{0} day";
		data[491] = new String[] {
			"+\u00a0{0} jour",
			"+\u00a0{0} jours",
		};
		data[492] = "Hover on comments below to edit or delete.";
		data[493] = "Survolez les commentaires ci-dessous pour les modifier ou les supprimer.";
		data[496] = "A roast is in progress! Do you really want to close the application?";
		data[497] = "Une torréfaction est en cours\u00a0! Voulez-vous vraiment fermer l’application\u00a0?";
		data[498] = "Anyone";
		data[499] = "Tout le monde";
		data[500] = "Submit";
		data[501] = "Envoyer";
		data[502] = "Gas control";
		data[503] = "Régulation du débit de gaz";
		data[512] = "Flick";
		data[513] = "Pic de RoR (Flick)";
		data[516] = "Source connected";
		data[517] = new String[] {
			"Source connectée",
			"Sources connectées",
		};
		data[518] = "For more information about setting a reference, visit our manual:";
		data[519] = "Pour plus d'informations sur comment définir une référence, veuillez consulter notre manuel :";
		data[520] = "Directly from RI, open your Preferences and reorder your machine measurements via drag and drop.\n\nThis step towards customization is required for another improvement coming out soon: organizing your measurements hierarchically and in one or two columns. You’ll decide, based on your needs.";
		data[521] = "Directement à partir de RI, ouvrez vos Préférences et réorganisez les mesures de votre machine par glisser-déposer.\n\nCette étape de personnalisation est nécessaire pour une autre amélioration à venir\u00a0: l'organisation hiérarchique de vos mesures et sur une ou deux colonnes. C'est vous qui déciderez, en fonction de vos besoins.";
		data[528] = "Error loading preferences";
		data[529] = "Erreur lors du chargement des préférences";
		data[532] = "Baud rate";
		data[533] = "Vitesse (en bauds)";
		data[540] = "Last synced: {0}";
		data[541] = "Dernière synchronisation\u00a0: {0}";
		data[544] = "Abort";
		data[545] = "Abandonner";
		data[548] = "Reset axes";
		data[549] = "Réinitialiser les axes";
		data[550] = "Transducer 6 wc (IR-12 with natural gas)";
		data[551] = "Transducteur 6\u00a0wc (IR-12 au gaz naturel)";
		data[554] = "Closed";
		data[555] = "Clôturée(s)";
		data[562] = "None";
		data[563] = "Néant";
		data[564] = "Reset chart axes";
		data[565] = "Réinitialiser les axes de tableau";
		data[566] = "Decimal with 1 digit (32-bit)";
		data[567] = "Décimale à 1\u00a0chiffre (32-bit)";
		data[568] = "From";
		data[569] = "De";
		data[570] = "Airflow";
		data[571] = "Arrivée d’air";
		data[574] = "Minimum rise rate has to be less than maximum rise rate!";
		data[575] = "La vitesse de chauffe minimale doit être inférieure à la vitesse de chauffe maximale\u00a0!";
		data[584] = "+- (Numpad)";
		data[585] = "+- (pad numérique)";
		data[586] = "Error connecting to {0}!";
		data[587] = "Impossible de se connecter à {0}\u00a0!";
		data[590] = "Roasted";
		data[591] = "Torréfié";
		data[594] = "Moisture";
		data[595] = "Humidité";
		data[604] = "Connecting to {0} ...";
		data[605] = "Connexion à {0} en cours…";
		data[606] = "Attention";
		data[607] = "Attention";
		data[608] =
			"Adjust the split layout to your needs:\n\n"
			+ "• With Between Batch Protocol (BBP) enabled on the left side, you can control your machine's conditions while you prepare the next batch on the right.\n"
			+ "• Without BBP, prepare the next batch on the left and observe the profile reference information on the right.";
		data[609] =
			"Ajustez la mise en page partagée à vos besoins :\n\n"
			+ "• Si Protocole entre broches (BBP) est activé sur le côté gauche, vous pouvez contrôler les conditions de votre machine pendant que vous préparez la broche suivante sur le côté droit.\n"
			+ "• Sans le BBP, préparez la broche suivante à gauche et observez les informations de référence du profil à droite.";
		data[610] = "Maillard";
		data[611] = "Réaction de Maillard";
		data[614] = "At the bottom";
		data[615] = "En bas";
		data[620] = "Error syncing data!";
		data[621] = "Impossible de synchroniser les données\u00a0!";
		data[622] = "Reset productivity hints";
		data[623] = "Réinitialiser les conseils de productivité";
		data[624] = "Phidget/Delta controls (data port on control panel and Phidget)";
		data[625] = "Commandes Phidget/Delta (port de données sur panneau de commande et Phidget)";
		data[632] = "Return temp.";
		data[633] = "Temp. de retour";
		data[638] = "Instructions";
		data[639] = "Instructions";
		data[644] = "Window closing";
		data[645] = "Fermeture de la fenêtre";
		data[652] = "Lowest temperature";
		data[653] = "Température la plus basse";
		data[660] = "No profile loaded!";
		data[661] = "Aucun profil chargé!";
		data[668] = "First crack prediction";
		data[669] = "Prédiction de premier crack";
		data[672] =
			"Are you sure you want to continue?\n\n"
			+ "The timer will start again from 00:00 and the between batch data recorded so far will be lost.";
		data[673] =
			"Voulez-vous vraiment continuer? Le minuteur recommencera à 00:00 et les données d'entre les broches enregistrées seront perdues.";
		data[676] = "All existing";
		data[677] = "Tous les existants";
		data[698] = "Roast playerbar";
		data[699] = "Barre d'action de torréfaction";
		data[706] = "_Account";
		data[707] = "_Compte";
		data[708] = "IP-CC PLC";
		data[709] = "IP-CC PLC";
		data[710] = "Mark with a comment";
		data[711] = "Marquer avec un commentaire";
		data[714] = "Error";
		data[715] = "Erreur";
		data[718] = "Confirm in {0}";
		data[719] = "Confirmer dans {0}";
		data[720] = "Appears ~3 minutes before first crack.";
		data[721] = "Apparaît environ 3 minutes avant le premier crack.";
		data[722] = "Register burner temp.";
		data[723] = "Registre Temp. du brûleur";
		data[724] = "Useful to see the gas curve as comments, without overcrowding the roast chart.";
		data[725] = "Utile pour voir la courbe des gaz sous forme de commentaires, sans encombrer le graphique de la torréfaction.";
		data[728] = "The prediction starts at least 2 minutes into the roast and predicts curves for the upcoming 2 minutes.";
		data[729] = "La prédiction commence au moins 2 minutes après le début de la torréfaction et prédit les courbes pour les 2 minutes à venir.";
		data[732] = "Collapse";
		data[733] = "Réduire";
		data[736] = "Bean temp.";
		data[737] = "Temp. du grain";
		data[738] = "Roast volume";
		data[739] = "Volume de la torréfaction";
		data[742] = "Mark on reference's time";
		data[743] = "Marquer sur le temps de la référence";
		data[744] = "Shift+Up/Down";
		data[745] = "Shift+Up/Down";
		data[750] = "Range";
		data[751] = "Plage";
		data[752] = "Roast value";
		data[753] = "Couleur torréfaction";
		data[756] = "{0}: Duplicate use of channel {1} of {2}!";
		data[757] = "{0}\u00a0: double utilisation du canal {1} de {2}\u00a0!";
		data[758] = "Show gas curve as comments when there are no more than {0}";
		data[759] = "Afficher la courbe des gaz sous forme de commentaires s’il n’y en a pas plus de {0}";
		data[764] = "Flick prediction";
		data[765] = "Prédiction de pic";
		data[778] = "ID-Tag";
		data[779] = "N° d’identification";
		data[792] = "Value";
		data[793] = "Valeur";
		data[794] = "Save";
		data[795] = "Enregistrer";
		data[824] = "Confirm end of roast";
		data[825] = "Confirmer la fin de la torréfaction";
		data[828] = "Big-Endian word order (32-bit)";
		data[829] = "Ordre des mots Big-Endian (32-bit)";
		data[830] = "Before starting to roast you have to select a machine in the preferences!";
		data[831] = "Avant de commencer à torréfier, vous devez sélectionner une machine dans les Préférences\u00a0!";
		data[832] = "Ideal for A5 paper size";
		data[833] = "Idéal pour le format de papier A5";
		data[846] = "Abort roasting and discard the current roast";
		data[847] = "Annuler la torréfaction et jeter celle en cours";
		data[848] = "Customize comments";
		data[849] = "Personnaliser les commentaires";
		data[850] = "At the top";
		data[851] = "En haut";
		data[856] = "Decimal with 2 digits (16-bit)";
		data[857] = "Décimale à 2\u00a0chiffres (16-bit)";
		data[858] = "Base font size";
		data[859] = "Taille de police de base";
		data[868] =
			"One or more comments are out of the time range and will be removed if you don't adjust their times in the comments window!\n"
			+ "Or do you want to proceed and drop them?";
		data[869] =
			"Un ou plusieurs commentaires se situent en dehors de la plage temporelle. Ils seront supprimés si vous ne rectifiez pas leur minutage dans la fenêtre des commentaires.\n"
			+ "Voulez-vous continuer et supprimer ces commentaires\u00a0?";
		data[880] = "Temperature unit";
		data[881] = "Unité de température";
		data[886] = "Rate of Rise";
		data[887] = "Vitesse de chauffe (RoR)";
		data[890] = "Weight";
		data[891] = "Poids";
		data[896] = "_Synchronize";
		data[897] = "_Synchronisation";
		data[902] = "Edit roast";
		data[903] = "Modifier la torréfaction";
		data[904] = "Time expression";
		data[905] = "Expression de temps";
		data[910] = "With {0} this version will be disabled!";
		data[911] = "Avec {0}, cette version sera désactivée\u00a0!";
		data[914] = "Coffed Auto PLC";
		data[915] = "Coffed PLC automatique";
		data[918] = "Fan speed";
		data[919] = "Vitesse de ventilateur";
		data[922] = "Roast value 1 / 2";
		data[923] = "Couleur de torréfaction 1 / 2";
		data[924] = "Between batch timer";
		data[925] = "Minuteur entre broches";
		data[928] = "Error starting replay for {0}";
		data[929] = "Erreur lors du démarrage de replay pour {0}";
		data[934] = "Overdue by";
		data[935] = "En retard de";
		data[936] = "Open the Pelviria Helpdesk in the browser";
		data[937] = "Ouvrir l'assistance Pelviria dans le navigateur";
		data[940] = "Changes to this setting only take effect after restarting the application.";
		data[941] = "Vous devez redémarrer l’application pour appliquer les modifications.";
		data[948] = "Switch to system print dialogue";
		data[949] = "Passer à la boîte de dialogue d'impression du système";
		data[960] = "Profile notes";
		data[961] = "Commentaires sur le profil";
		data[964] = "Min";
		data[965] = "Min.";
		data[966] = "One-off task";
		data[967] = "Tâche unique";
		data[968] = "Register gas";
		data[969] = "Registre Gaz";
		data[976] = "Syncing ...";
		data[977] = "Synchronisation en cours…";
		data[982] = "Smart replay";
		data[983] = "Répétition intelligente";
		data[984] = "Minimum airflow";
		data[985] = "Débit d'air minimum";
		data[992] = "Select source ...";
		data[993] = "Sélectionnez la source…";
		data[996] = "Open the application preferences";
		data[997] = "Ouvrir les préférences de l'application";
		data[998] = "Weight loss";
		data[999] = "Perte de poids";
		data[1006] = "Error loading Phidget driver!";
		data[1007] = "Impossible de charger le pilote Phidget\u00a0!";
		data[1012] = "Exhaust";
		data[1013] = "Échappement";
		data[1018] = "Add comments";
		data[1019] = "Ajouter des commentaires";
		data[1020] = "Except Turning point, First/Second crack, Color change. The option cleans the chart as the roast progresses.";
		data[1021] = "Sauf Point de balance, Premier/Second crack, Changement de couleur. L'option permet de nettoyer le graphique au fur et à mesure de la torréfaction.";
		data[1024] = "Edit";
		data[1025] = "Modifier";
		data[1028] = "Add color change comment";
		data[1029] = "Ajouter un commentaire sur le changement de couleur";
		data[1034] = "Demo sensor (replaying a curve from a file)";
		data[1035] = "Capteur de démonstration (reproduction d’une courbe à partir d’un fichier)";
		data[1038] = "Generic Modbus over Network (UDP)";
		data[1039] = "Modbus générique sur réseau (UDP)";
		data[1040] = "Click the dots (...) for more options";
		data[1041] = "Cliquer sur les points (...) pour plus d'options";
		data[1044] = "Keyboard shortcuts";
		data[1045] = "Raccourcis clavier";
		data[1056] = "Your production is up to date";
		data[1057] = "Votre production est à jour";
		data[1062] = "Airflow control";
		data[1063] = "Contrôle de la ventilation";
		data[1066] = "_Logout";
		data[1067] = "_Se déconnecter";
		data[1068] = "End of roast";
		data[1069] = "Fin de la torréfaction";
		data[1070] = "Loading machine preferences ...";
		data[1071] = "Chargement des paramètres de la machine…";
		data[1072] = "Offset";
		data[1073] = "Compensation";
		data[1080] = "Flick possibility avoided";
		data[1081] = "Possibilité de pic de RoR évitée";
		data[1082] = "Roast notes";
		data[1083] = "Commentaires de torréfaction";
		data[1086] = "Restart tour";
		data[1087] = "Redémarrer la visite guidée";
		data[1096] = "Decimal with 1 digit (16-bit)";
		data[1097] = "Décimale à 1\u00a0chiffre (16-bit)";
		data[1098] =
			"One of the essential parts of Roasting Intelligence:\n\n"
			+ "• Control your roast progress with the Start, Abort, Stop and Upload command buttons.\n"
			+ "• Turn any enabled Smart assistant On or Off.\n"
			+ "• Observe your roast KPIs like duration, development, between batch timer, and more.";
		data[1099] =
			"L'un des éléments essentiels du RI\u00a0:\n\n"
			+ "• Contrôlez la progression de votre torréfaction à l'aide des boutons de commande Début, Abandonner, Arrêter et Téléverser.\n"
			+ "• Activez ou désactivez n'importe quel assistant intelligent activé.\n"
			+ "• Observez les indicateurs clés de votre torréfaction, comme la durée, le développement, la minuterie entre les broches, etc.";
		data[1104] = "Start";
		data[1105] = "Début";
		data[1108] = "Selected";
		data[1109] = "Sélectionné";
		data[1110] = "Presenting the two-columns pre-roast layout";
		data[1111] = "Présentation de la mise en page pré-torréfaction en deux colonnes";
		data[1114] = "We suggest using the recommended (standard) RoR curve setting. If you are experiencing too much interference/noise, check the link below for troubleshooting related issues, like isolating the probes. Otherwise, the “Noise smoothing” RoR setting can be used.";
		data[1115] = "Nous vous suggérons d'utiliser le réglage de courbe RoR (standard). Si vous continuez à avoir trop d'interférences/de variations, regardez le lien ci-dessous pour les problèmes de résolution de pannes, comme l'isolation des sondes. Autrement, le réglage \"lissage de variations\" du RoR peut être utilisé.";
		data[1118] = "Drying";
		data[1119] = "Séchage";
		data[1122] = "Minimum drum speed";
		data[1123] = "Vitesse de tambour minimum";
		data[1128] = "Pressure";
		data[1129] = "Pression";
		data[1130] = "Phidgets only";
		data[1131] = "Phidgets uniquement";
		data[1134] = "Are you experiencing any issues? Submit a ticket to our team. We’ll answer as soon as possible.";
		data[1135] = "Vous rencontrez des problèmes\u00a0? Envoyez un ticket à notre équipe. Nous vous répondrons dans les plus brefs délais.";
		data[1138] = "Auto-start ready";
		data[1139] = "Prêt pour le démarrage automatique";
		data[1146] = "Storage format temperatures";
		data[1147] = "Format d’enregistrement des températures";
		data[1150] = "Green lots (ID-Tag / Name)";
		data[1151] = "Lots de café vert (N° d’identification / Nom)";
		data[1158] = "Temperature";
		data[1159] = "Température";
		data[1160] = "Drum speed unit";
		data[1161] = "Unité de vitesse de tambour";
		data[1162] = "Stop roasting (twice to confirm)";
		data[1163] = "Arrêter la torréfaction (double clic pour confirmer)";
		data[1166] = "Drum pressure";
		data[1167] = "Pression du tambour";
		data[1174] = "The roasting data has been copied to the system clipboard! Save it to a file to preserve it.";
		data[1175] = "Les données de torréfaction ont été copiées dans le presse-papiers\u00a0! Enregistrez-les dans un fichier pour les conserver.";
		data[1176] = "Between batch protocol";
		data[1177] = "Protocole entre broches";
		data[1178] = "Setting up the next roast (and its reference)";
		data[1179] = "Configuration de la torréfaction suivante (et de sa référence)";
		data[1198] = "Start roasting";
		data[1199] = "Commencer la torréfaction";
		data[1200] = "Start weight is larger than the machine's capacity!";
		data[1201] = "Le poids initial est supérieur à la capacité de la machine\u00a0!";
		data[1202] = "Overdue task";
		data[1203] = "Tâche en retard";
		data[1212] = "Mark as done";
		data[1213] = "Marquer comme terminée";
		data[1220] = "For RoR experts, a “raw” setting to work with very sensitive RoR curves.";
		data[1221] = "Pour les experts en RoR, un paramétrage \"brut\" pour travailler avec des courbes RoR très sensibles.";
		data[1222] = "Daily";
		data[1223] = "Quotidiennement";
		data[1224] = "Width";
		data[1225] = "Largeur";
		data[1226] = "Reference curve";
		data[1227] = "Courbe de référence";
		data[1228] = "If you need to reduce the RoR curve noise, you can use this setting to apply a smoothing filter. But first we recommend checking the link below for troubleshooting related issues, like isolating the probes.";
		data[1229] = "Si vous devez réduire les \"variations\" de courbe RoR, vous pouvez utiliser ce réglage pour appliquer un filtre lissant. Mais nous vous recommandons d'abord de regarder le lien ci-dessous pour les problèmes de résolution des pannes, comme isoler les sondes.";
		data[1238] =
			"While diligent workflows may require one to have all pre-blend profiles defined in C-SAR, with specific ratios set for each of the green inventory components, they also require some degree of flexibility.\n\n"
			+ "In RI5, when using pre-blend profiles, the “Next roast” values will be pre-filled but users will be able to adjust them if necessary.";
		data[1239] =
			"Si les flux de travail diligents peuvent exiger que tous les profils de pré-mélange soient définis dans C-SAR, avec des ratios spécifiques définis pour chacun des composants de l'inventaire de café vert, ils exigent également un certain degré de flexibilité.\n\n"
			+ "Dans RI5, quand vous utilisez des profils de pré-mélange, les valeurs «\u00a0Torréfaction suivante\u00a0» seront pré-remplies, mais les utilisateurs pourront les ajuster si nécessaire.";
		data[1240] = "Weekly";
		data[1241] = "Hebdomadaire";
		data[1242] = "Maximum drum speed";
		data[1243] = "Vitesse de tambour maximum";
		data[1244] = "Error loading file {0}";
		data[1245] = "Erreur lors du chargement du fichier {0}";
		data[1250] = "Floating-point (32-bit)";
		data[1251] = "Virgule flottante (32-bit)";
		data[1252] = "Print preview";
		data[1253] = "Aperçu avant impression";
		data[1254] = "X-axis";
		data[1255] = "Axe\u00a0X";
		data[1266] = "The maximum delay to reset the gas setting is 10 minutes (600 seconds)!";
		data[1267] = "Le délai maximum de réinitialisation des paramètres de gaz est de 10 minutes (600 secondes)!";
		data[1272] = "Profile:";
		data[1273] = "Un profil:";
		data[1282] = "Temp.";
		data[1283] = "Temp.";
		data[1284] = "Coffeetool PLC";
		data[1285] = "PLC Coffeetool";
		data[1286] = "Height";
		data[1287] = "Hauteur";
		data[1290] = "Printer";
		data[1291] = "Imprimante";
		data[1294] = "Online help";
		data[1295] = "Aide en ligne";
		data[1296] = "Celsius";
		data[1297] = "Celsius";
		data[1304] =
			"Your current application version ({0}) is lower than the recommended version ({1})!\n"
			+ "Please install an update from {2}!";
		data[1305] =
			"Votre version de l’application ({0}) est antérieure à la version recommandée ({1})\u00a0!\n"
			+ "Veuillez installer une mise à jour depuis {2}\u00a0!";
		data[1306] = "Drum speed";
		data[1307] = "Vitesse du tambour";
		data[1314] = "Santoker";
		data[1315] = "Santoker";
		data[1328] = "Sidebar";
		data[1329] = "Barre latérale";
		data[1330] = "Reference chart";
		data[1331] = "Graphique de référence";
		data[1332] = "Discover curves' values with your hand's precision";
		data[1333] = "Découvrez les valeurs des courbes avec la précision de votre main";
		data[1340] = "Roast color";
		data[1341] = "Couleur de torréfaction";
		data[1342] = "Next roast";
		data[1343] = "Torréfaction suivante";
		data[1344] = "Units";
		data[1345] = "Unités";
		data[1346] = "Error saving preferences";
		data[1347] = "Impossible d’enregistrer les préférences";
		data[1350] = "After";
		data[1351] = "Après";
		data[1352] = "Register bean temp.";
		data[1353] = "Registre Temp. du grain";
		data[1354] = "Flick possibility detected";
		data[1355] = "Possibilité de pic de RoR détectée";
		data[1356] = "No QR-Code";
		data[1357] = "Pas de code QR";
		data[1358] = "Giesen PLC";
		data[1359] = "PLC Giesen";
		data[1366] = "There is no data available for this view";
		data[1367] = "Aucune donnée disponible";
		data[1374] = "Use it to reproduce profiles recorded with slider controls. You can always take charge at any moment by turning the replay off.";
		data[1375] = "Utilisez l'option pour reproduire des profils enregistrés avec des curseurs de contrôle. Vous pouvez à tout moment reprendre la main en désactivant la répétition.";
		data[1384] = "Today's production";
		data[1385] = "Production du jour";
		data[1386] = "Profiles";
		data[1387] = "Profils";
		data[1398] = "Wrong username and/or password!";
		data[1399] = "Nom d’utilisateur et/ou mot de passe incorrect\u00a0!";
		data[1400] = "Besca Auto PLC";
		data[1401] = "Bresca Auto PLC";
		data[1412] = "Comment";
		data[1413] = "Commentaire";
		data[1414] = "Every {0} roasted";
		data[1415] = "Chaque {0} torréfié(s)";
		data[1418] = "Bean";
		data[1419] = "Grain";
		data[1422] = "Preferences";
		data[1423] = "Préférences";
		data[1426] = "Increase/decrease slider values";
		data[1427] = "Augmenter/réduire les valeurs des curseurs";
		data[1428] = "Reverse landscape";
		data[1429] = "Paysage inversé";
		data[1432] = "To start your roast, please select a profile";
		data[1433] = "Pour commencer votre torréfaction, sélectionnez un profil";
		data[1444] = "Roasting time";
		data[1445] = "Temps de torréfaction";
		data[1448] = "_Help";
		data[1449] = "_Aide";
		data[1458] = "Rate of Rise (RoR)";
		data[1459] = "Vitesse de chauffe (RoR)";
		data[1462] = "Monthly";
		data[1463] = "Mensuel";
		data[1466] = "Max";
		data[1467] = "Max.";
		data[1470] = "System setup";
		data[1471] = "Configuration du système";
		data[1472] = "Lot not available";
		data[1473] = "Lot non disponible";
		data[1476] = "Deviation";
		data[1477] = "Delta";
		data[1482] = "No sources connected";
		data[1483] = "Aucune source connectée";
		data[1484] = "Controls";
		data[1485] = "Contrôles";
		data[1500] = "Missed task";
		data[1501] = "Tâche manquée";
		data[1504] = "_Links";
		data[1505] = "_Liens";
		data[1506] = "Export the log files to share with the Pelviria support team";
		data[1507] = "Exporter les fichiers journaux pour les partager avec l'équipe d'assistance de Pelviria";
		data[1520] = "Port";
		data[1521] = "Port";
		data[1522] = "Diedrich PLC";
		data[1523] = "Diedrich PLC";
		data[1524] = "Keyboard\u0004Space";
		data[1525] = "Espace";
		data[1536] = "<b>Note:</b> You can access this window at any time via the “Help” menu";
		data[1537] = "<b>Remarque\u00a0:</b> Vous pouvez accéder à cette fenêtre à tout moment via le menu «\u00a0Aide\u00a0»";
		data[1538] = "Lower gas limit";
		data[1539] = "Limite inférieure de gaz";
		data[1548] = "Reset to default";
		data[1549] = "Réinitialiser sur défaut";
		data[1556] = "Customize roast labels";
		data[1557] = "Personnaliser les étiquettes de torréfaction";
		data[1558] = "The roast will start automatically when the hopper is opened and end automatically when the emission door is opened and the beans are released.";
		data[1559] = "La torréfaction démarre automatiquement lorsque la trémie est ouverte et se termine automatiquement lorsque la porte du tambour est ouverte et que les grains sont déchargés.";
		data[1560] = "Smart detection";
		data[1561] = "Détection intelligente";
		data[1564] = "Never";
		data[1565] = "Jamais";
		data[1572] =
			"On the upper section of the main menu (below the Pelviria logo) you’ll find the RI sidebars: key elements to help you handle your production, task prompts, comments created while roasting a batch, and more. You can detach and minimize them as needed.\n\n"
			+ "On the lower section, you’ll find quick access to preferences or to perform a sync at any time.";
		data[1573] =
			"Dans la partie supérieure du menu principal (sous le logo Pelviria), vous trouverez les barres latérales du RI\u00a0: des éléments clés pour vous aider à gérer votre production, les invites de tâches, les commentaires créés lors de la torréfaction d'une broche, etc. Vous pouvez les détacher et les réduire au besoin.\n\n"
			+ "Dans la partie inférieure, vous trouverez un accès rapide aux préférences ou pour effectuer une synchronisation à tout moment.";
		data[1580] = "Probat WebSocket (P III Series)";
		data[1581] = "Probat WebSocket (P III Series)";
		data[1588] = "Tooltips that provide information about the usage and behaviour of certain tools.";
		data[1589] = "Des infobulles qui fournissent des informations sur l'utilisation et le comportement de certains outils.";
		data[1590] = "Replay on";
		data[1591] = "Replay activé";
		data[1596] = "Print selected roast label";
		data[1597] = "Imprimer l'étiquette de la torréfaction sélectionnée";
		data[1604] = "Bending RI to your needs: Detachable Sidebars";
		data[1605] = "Adaptez RI à vos besoins\u00a0: Barres latérales détachables";
		data[1610] = "Burner temp.";
		data[1611] = "Temp. du brûleur";
		data[1614] = "Expand";
		data[1615] = "Développer";
		data[1616] = "Goals:";
		data[1617] = "Objectifs :";
		data[1628] = "Note: all data is stored locally on your computer and will be uploaded the next time you log on and are connected to the internet.";
		data[1629] = "Note: toutes les données sont stockées localement sur votre ordinateur et seront téléchargées à votre prochaine connexion à Internet.";
		data[1630] = "What's new?";
		data[1631] = "Quoi de neuf\u00a0?";
		data[1632] = "Display “Between batch” curves and timer during pre- and post-roast";
		data[1633] = "Afficher les courbes \"Entre broches\" et l'horloge pendant la pré-torréfaction et la post-torréfaction";
		data[1636] = "Diedrich Gas and Airflow (Phidgets)";
		data[1637] = "Gaz et arrivée d’air Diedrich (Phidget)";
		data[1638] = "End weight";
		data[1639] = "Poids final";
		data[1644] = "Toper PLC";
		data[1645] = "Toper PLC";
		data[1646] = "Development";
		data[1647] = "Développement";
		data[1650] = "Reset timer";
		data[1651] = "Réinitialiser le minuteur";
		data[1654] = "your operating system";
		data[1655] = "votre système d’exploitation";
		data[1658] = "Colortrack Real-time Laser";
		data[1659] = "Colorimètre laser temps réel ColorTack";
		data[1664] = "Success";
		data[1665] = "Réussi";
		data[1668] = "Additional roast timers and phases";
		data[1669] = "Phases et minuteries de torréfaction supplémentaires";
		data[1670] = "Lower drum speed limit";
		data[1671] = "Limite inférieure de vitesse de tambour";
		data[1672] = "Cmd+1";
		data[1673] = "Cmd+1";
		data[1674] = "Template";
		data[1675] = "Modèle";
		data[1678] = "Machine";
		data[1679] = "Machine";
		data[1680] = "Cmd+3";
		data[1681] = "Cmd+3";
		data[1684] = "Fahrenheit";
		data[1685] = "Fahrenheit";
		data[1694] = "User is not in any groups!";
		data[1695] = "Cet utilisateur ne fait partie d’aucun groupe\u00a0!";
		data[1696] = "Final score";
		data[1697] = "Note finale";
		data[1698] = "Drum speed control";
		data[1699] = "Contrôle de vitesse de tambour";
		data[1700] = "Detecting start ...";
		data[1701] = "Détection du début de la torréfaction…";
		data[1702] =
			"Some curves range past the end time of the roast and will be cropped!\n"
			+ "Do you want to proceed and trim the curves?";
		data[1703] =
			"Certaines courbes se prolongent au-delà u temps de fin et vont être tronquées! Voulez-vous continuer et tronquer les courbes ?";
		data[1712] = "Detect start when temperature drops by";
		data[1713] = "Détecter le début quand la température diminue de";
		data[1716] = "Mark as reference";
		data[1717] = "Marquer comme profil de référence";
		data[1724] =
			"Temperature drop required to trigger these events. To detect the start the threshold has to be reached within 30 seconds, for the end within 5 seconds.";
		data[1725] =
			"Chute de température nécessaire pour déclencher ces événements. Pour détecter le début de la torréfaction, le seuil doit être atteint en 30\u00a0secondes\u00a0; pour détecter la fin de la torréfaction, il doit être atteint en 5\u00a0secondes.";
		data[1726] = "Charge";
		data[1727] = "Chargement";
		data[1736] = "Proaster PIDs (Autonics TK4S)";
		data[1737] = "Régulateurs PID Proaster (Autonics TK4S)";
		data[1738] = "Upper fan speed limit";
		data[1739] = "Limite supérieure de vitesse de ventilateur";
		data[1740] = "Error packing files";
		data[1741] = "Erreur de compression des fichiers";
		data[1742] = "Keyboard\u0004Alt";
		data[1743] = "Alt";
		data[1744] = "Hide past reference curve comments";
		data[1745] = "Masquer les commentaires sur la courbe de référence passée";
		data[1750] = "Analysis";
		data[1751] = "Analyse";
		data[1752] = "Additional comments";
		data[1753] = "Commentaires supplémentaires";
		data[1756] = "No comments to display";
		data[1757] = "Aucun commentaire à afficher";
		data[1760] = "Start roasting (twice to force start)";
		data[1761] = "Démarrer la torréfaction (deux fois pour forcer le démarrage)";
		data[1764] = "+{0} roast";
		data[1765] = new String[] {
			"+{0} torréfaction",
			"+{0} torréfactions",
		};
		data[1768] = "The time expression doesn’t affect the RoR calculation but only shows your preferred measurement unit for temperature increments. E.g. 10 °C per 5 s or 20°C per 10 s. Default value: 60 s.";
		data[1769] = "L'expression de temps n'affecte pas le calcul du RoR mais montre seulement votre unité de mesure préférée pour les augmentations de température. Par ex., 10°C par 5s ou 20°C par 10s. Valeur par défaut : 60s.";
		data[1786] = "Nordic Coffee PIDs";
		data[1787] = "Nordic Coffee PIDs";
		data[1790] = "Green grading";
		data[1791] = "Qualité du café vert";
		data[1794] = "Force start";
		data[1795] = "Forcer le démarrage";
		data[1798] = "Execute the following command on the terminal:\n{0}";
		data[1799] = "Exécutez la commande suivante sur le terminal\u00a0:\n{0}";
		data[1800] = "Forgot your password?";
		data[1801] = "Mot de passe oublié\u00a0?";
		data[1806] = "Generic Siemens S7 over Network";
		data[1807] = "Siemens\u00a0S7 générique sur réseau";
		data[1814] = "Ideal for business card size";
		data[1815] = "Idéal pour le format carte de visite";
		data[1816] = "Comments";
		data[1817] = "Commentaires";
		data[1818] = "Slave Id exhaust temp.";
		data[1819] = "ID esclave Temp. d’échappement";
		data[1822] = "Transducer 7 wc (IR series on natural gas)";
		data[1823] = "Transducteur 7\u00a0wc (série\u00a0IR au gaz naturel)";
		data[1824] = "BellaTW PIDs";
		data[1825] = "BellaTW PIDs";
		data[1828] = "Reference information";
		data[1829] = "Informations sur les références";
		data[1830] = "Auto";
		data[1831] = "Auto";
		data[1836] = "Upper gas limit";
		data[1837] = "Limite supérieure de gaz";
		data[1842] = "Atilla Gold Plus PLC";
		data[1843] = "Atilla Gold Plus PLC";
		data[1846] = "Modbus function";
		data[1847] = "Fonction Modbus";
		data[1848] = "Bühler PLC";
		data[1849] = "PLC Bühler";
		data[1852] = "Green coffee";
		data[1853] = "Café vert";
		data[1854] = "Password";
		data[1855] = "Mot de passe";
		data[1858] = "Show gas control";
		data[1859] = "Afficher le contrôle de gaz";
		data[1862] = "System default";
		data[1863] = "Valeur système par défaut";
		data[1868] = "Subject";
		data[1869] = "Objet";
		data[1878] = "Unknown host!";
		data[1879] = "Hôte inconnu\u00a0!";
		data[1880] = "ZIP files (.zip)";
		data[1881] = "Fichiers compressés (.zip)";
		data[1882] =
			"We keep building smart tools to support you while roasting! How does the tracking assistant work? First, it analyzes a profile’s reference for up to 2 minutes and then makes the necessary gas and airflow changes to track the reference as close as possible.\n\n"
			+ "Important: The tool doesn’t automate roasting and a roasters oversight is always required.";
		data[1883] =
			"Nous continuons à développer des outils intelligents pour vous aider pendant la torréfaction\u00a0! Comment fonctionne l'assistant de suivi\u00a0? Tout d'abord, il analyse la référence d'un profil pendant jusqu'à 2 minutes, puis il effectue les changements de gaz et d'arrivée d'air nécessaires pour se rapprocher le plus possible de la référence.\n\n"
			+ "Important\u00a0: L'outil n'automatise pas la torréfaction et il est toujours nécessaire de superviser le torréfacteur.";
		data[1890] =
			"Do you edit your roasted batches while the next batch is in its drying phase? Is your screen rather small and in need of decluttering? Or do you work with two screens and want to keep some sidebars visible at all times?\n\n"
			+ "RI has you covered with another stop towards customization! Detach and reattach sidebars at any time.";
		data[1891] =
			"Vous modifiez vos broches torréfiées pendant que la suivante est en phase de séchage\u00a0? Votre écran est plutôt petit et a besoin d'être désencombré\u00a0? Ou bien vous travaillez sur deux écrans et vous souhaitez que certaines barres latérales restent visibles à tout moment\u00a0?\n\n"
			+ "RI vous propose de passer la personnalisation à l'étape suivante\u00a0! Détachez et rattachez les barres latérales à tout moment.";
		data[1894] = "Generic Modbus over Network (TCP)";
		data[1895] = "Modbus générique sur réseau (TCP)";
		data[1906] = "Submit a support ticket";
		data[1907] = "Envoyer un ticket d’assistance";
		data[1908] = "Add gas comment";
		data[1909] = "Ajouter un commentaire sur le gaz";
		data[1918] = "Select multiple adjacent entries";
		data[1919] = "Sélectionner plusieurs entrées adjacentes";
		data[1920] = "Roast value 1";
		data[1921] = "Couleur torréfaction 1";
		data[1926] = "Mark now";
		data[1927] = "Marquer maintenant";
		data[1928] = "Tasks";
		data[1929] = "Tâches";
		data[1934] = "Use the Replay button to replicate a roast by following the profile’s slider control changes. This feature resets the slider controls to the starting setting of a profile at the end of the roast cycle after the selected delay.";
		data[1935] = "Appuyez sur le bouton Répéter pour répliquer la torréfaction en fonction des changements de position des curseurs de contrôle dans le profil. Une fois le délai défini écoulé et après la fin du cycle de torréfaction, les curseurs reviennent à leur position d'origine.";
		data[1936] = "Half-yearly";
		data[1937] = "Semestriel";
		data[1940] = "Comments to display";
		data[1941] = "Commentaires à afficher";
		data[1942] = "All";
		data[1943] = "Toutes";
		data[1946] = "Unknown host: {0}";
		data[1947] = "Hôte inconnu\u00a0: {0}";
		data[1948] = "By logging out personal data like user credentials and selected machine will be cleared! Do you want to proceed?";
		data[1949] = "La déconnexion effacera vos données personnelles, notamment vos identifiants et la machine sélectionnée\u00a0! Voulez-vous continuer\u00a0?";
		data[1956] =
			"The preferences file could not be read.\n"
			+ "The default preferences have been restored.";
		data[1957] =
			"Le fichier de préférences n'a pas pu être lu.\n"
			+ "Les préférences par défaut ont été restaurées.";
		data[1958] = "Detach sidebar";
		data[1959] = "Détacher la barre latérale";
		data[1962] = "Finish roasting";
		data[1963] = "Terminer la torréfaction";
		data[1964] = "Increase gas control by 1%";
		data[1965] = "Augmenter le contrôle du gaz de 1\u00a0%";
		data[1966] = "Enabled measurement curves and the between batch timer will be displayed when a roast is finished and before a new roast starts.";
		data[1967] = "Les courbes de mesure activées et le minuteur d'entre broches seront affichés quand une torréfaction est terminée et avant le début d'une nouvelle torréfaction.";
		data[1982] = "Interface Tour";
		data[1983] = "Visite de l'interface";
		data[1992] = "Toggle assistant";
		data[1993] = "Activer/désactiver l'assistant";
		data[1994] = "Upper drum speed limit";
		data[1995] = "Limite supérieure de vitesse de tambour";
		data[2008] = "Remember: the minimum and maximum values of the RoR will be affected by the “Time expression” setting found under “Rate of Rise (RoR)”.";
		data[2009] = "N'oubliez pas : Les valeurs minimum et maximum du RoR seront affectées par le paramètre «\u00a0Expression de temps\u00a0» trouvé sous «\u00a0Vitesse de chauffe (RoR)\u00a0».";
		data[2012] = "Between batch protocols help you roast more consistently. You can also evaluate them afterwards with the Roast Compare report.";
		data[2013] = "Les protocoles d'entre broches vous aident à obtenir une torréfaction plus homogène. Vous pouvez également les évaluer a posteriori avec le rapport de comparaison de torréfaction.";
		data[2014] = "Resistance temperature detectors (Pt100/Pt1000 RTDs)";
		data[2015] = "Capteurs de température à résistance (RTD Pt100/Pt1000)";
		data[2018] = "Events and comments";
		data[2019] = "Événements et commentaires";
		data[2020] = "Preview";
		data[2021] = "Aperçu";
		data[2022] = "Delete";
		data[2023] = "Supprimer";
		data[2026] = "Roasting";
		data[2027] = "Torréfaction";
		data[2030] = "Ambient temp.";
		data[2031] = "Temp. ambiante";
		data[2044] = "Enable";
		data[2045] = "Activer";
		data[2048] = "Development time";
		data[2049] = "Temps de développement";
		data[2052] = "Add first crack comment";
		data[2053] = "Ajouter un commentaire sur le premier crack";
		data[2054] = "Decrease gas control by 1%";
		data[2055] = "Réduire le contrôle du gaz de 1\u00a0%";
		data[2058] = "Preferences > Chart axes";
		data[2059] = "Préférences > Axes du graphique";
		data[2060] = "Vortecs Pro PIDs";
		data[2061] = "Vortecs Pro PIDs";
		data[2062] = "QR-Code";
		data[2063] = "Code QR";
		data[2064] = "Login";
		data[2065] = "Connexion";
		data[2066] = "Menu sidebars and shortcuts";
		data[2067] = "Raccourcis et barres latérales de menu";
		data[2070] = "See more keyboard shortcuts";
		data[2071] = "Voir plus de raccourcis clavier";
		data[2076] = "Manage";
		data[2077] = "Gérer";
		data[2078] = "Machine\u0004None";
		data[2079] = "Néant";
		data[2080] = "Env. temp.";
		data[2081] = "Temp. ambiante";
		data[2082] = "Double-click";
		data[2083] = "Double clic";
		data[2084] = "Sorry, could not save roasting data. You may not have write access to the data directory. Please check.";
		data[2085] = "Désolé, nous n’avons pas réussi à enregistrer les données de torréfaction. Il se peut que vous n’ayez pas accès en écriture au répertoire requis. Vérifiez vos droits d’accès.";
		data[2088] = "Gas pressure";
		data[2089] = "Pression de gaz";
		data[2090] = "Probat PLC";
		data[2091] = "Probat PLC";
		data[2094] = "Green inventory";
		data[2095] = "Stock";
		data[2098] = "Due";
		data[2099] = "Échéance";
		data[2102] = "Show all";
		data[2103] = "Afficher tout";
		data[2104] = "End of roast detected! Do you want to stop roasting?";
		data[2105] = "Fin de torréfaction détectée\u00a0! Voulez-vous arrêter la torréfaction\u00a0?";
		data[2116] = "Green lot(s)";
		data[2117] = "Lot(s) de café vert";
		data[2118] = "Parity";
		data[2119] = "Parité";
		data[2120] = "Team members";
		data[2121] = "Intervenants";
		data[2122] = "You don’t have a roast assigned as the reference for the selected profile.";
		data[2123] = "Aucune torréfaction n'est assignée comme référence pour le profil sélectionné.";
		data[2124] = "Text comments";
		data[2125] = "Commentaires texte";
		data[2126] = "Register exhaust temp.";
		data[2127] = "Registre Temp. d’échappement";
		data[2128] = "Changes to this setting only take effect after saving.";
		data[2129] = "Les modifications de ce paramètre seront appliquées uniquement après enregistrement.";
		data[2138] = "Marked as reference on {0}";
		data[2139] = "Marqué comme référence sur {0}";
		data[2142] = "Other goals";
		data[2143] = "Autres objectifs";
		data[2144] = "Ctrl+1";
		data[2145] = "Ctrl+1";
		data[2148] = "Ctrl+2";
		data[2149] = "Ctrl+2";
		data[2152] = "You can read our manual to learn more about the Rate of Rise:";
		data[2153] = "Vous pouvez lire notre manuel pour en apprendre plus sur le Rate of Rise :";
		data[2158] = "Continue offline";
		data[2159] = "Continuer hors connexion";
		data[2160] = "Default (Current user)";
		data[2161] = "Par défaut (utilisateur actuel)";
		data[2162] = "Chart and comments";
		data[2163] = "Graphique et commentaires";
		data[2164] = "Charts";
		data[2165] = "Graphiques";
		data[2172] = "Afterburner";
		data[2173] = "Post-combustion";
		data[2174] = "Previously, when replaying a reference via the slider controls, all changes replayed were based on temperature. This resulted in slider control increases not being made at the ideal time. We looked in depth at these cases and improved the feature, basing gas control increases on time and, as before, control decreases on temperature.";
		data[2175] = "Auparavant, lors de la répétition d'une référence via les curseurs de contrôle, toutes les modifications répétées étaient basées sur la température. Il en résultait que les augmentations du curseur n'étaient pas effectuées au moment idéal. Nous avons étudié ces cas en profondeur et amélioré la fonctionnalité, en basant les augmentations du contrôle du gaz sur la durée et, comme auparavant, les diminutions du contrôle sur la température.";
		data[2176] = "Density";
		data[2177] = "Masse volumique";
		data[2182] = "End temperature";
		data[2183] = "Température finale";
		data[2188] = "You have to select a lot for every component!";
		data[2189] = "Vous devez sélectionner un lot pour chaque composant\u00a0!";
		data[2190] = "Increase/decrease gas control (always)";
		data[2191] = "Commande gaz augmentation/baisse (toujours)";
		data[2192] = "Second crack";
		data[2193] = "Second crack";
		data[2196] = "No profile";
		data[2197] = "Aucun profil";
		data[2200] = "Keyboard\u0004Enter";
		data[2201] = "Entrer";
		data[2208] = "Yang-Chia PIDs";
		data[2209] = "Yang Chia PIDs";
		data[2212] = "Reset chart axes to the preferences defaults";
		data[2213] = "Réinitialiser les axes du graphique aux préférences par défaut";
		data[2224] = "Select the profile and batch size for the upcoming roast, as well as the green inventory lots involved. If the available weight of the green lots is less than the start weight for the batch, RI will inform you without interfering if you wish to go ahead.\n\nCustomize the information to be shown about the reference set for the selected profile.";
		data[2225] = "Sélectionnez le profil et la taille de la broche pour la torréfaction à venir, ainsi que les lots d'inventaire de café vert concernés. Si le poids disponible des lots de café vert est inférieur au poids de départ de la broche, le RI vous informera sans interférer si vous souhaitez continuer.\n\nPersonnalisez les informations à afficher sur le jeu de référence pour le profil sélectionné.";
		data[2228] = "Your current application version ({0}) is lower than the minimum required version ({1})!\n"
			+ "Please install an update from {2}!";
		data[2229] = "Votre version de l’application ({0}) est antérieure à la version minimale requise ({1})\u00a0!\n" 
			+ "Veuillez installer une mise à jour depuis {2}\u00a0!";
		data[2230] = "Drum temp.";
		data[2231] = "Temp. du tambour";
		data[2234] = "Your log files will be automatically attached to provide additional technical information related directly to your feedback.";
		data[2235] = "Vos fichiers-journaux vont être automatiquement joints au message pour apporter des informations techniques complémentaires en lien avec votre demande.";
		data[2236] = "Auto-start roast when hopper is opened and stop when emission door is opened.";
		data[2237] = "Démarrage automatique de la torréfaction lorsque la trémie est ouverte et arrêt de la torréfaction lorsque la porte du tambour est ouverte.";
		data[2238] = "Toggle assistant on/off";
		data[2239] = "Activer/désactiver l'assistant";
		data[2248] = "Reference value";
		data[2249] = "Valeur de référence";
		data[2252] = "Login failed";
		data[2253] = "Connexion impossible";
		data[2256] = "An instance of this program is already running. Please close that first.";
		data[2257] = "Le programme s’exécute déjà. Veuillez le fermer avant de le relancer.";
		data[2260] = "IMF PLC";
		data[2261] = "PLC IMF";
		data[2268] = "Got it! Don't show again on the next initialization";
		data[2269] = "Compris\u00a0! Ne plus afficher lors de la prochaine initialisation";
		data[2270] = "Loring PLC";
		data[2271] = "PLC Loring";
		data[2272] = "Landscape";
		data[2273] = "Paysage";
		data[2274] = "Find help on how to install the driver here: {0}";
		data[2275] = "Trouvez de l’aide pour l’installation du pilote ici : {0}";
		data[2276] = "Maximum airflow";
		data[2277] = "Débit d'air maximum";
		data[2280] = "End weight is greater than start weight!";
		data[2281] = "Le poids final est supérieur au poids initial\u00a0!";
		data[2284] = "Open";
		data[2285] = "Ouverte(s)";
		data[2292] = "After the first roast the between batch protocol will be shown here.";
		data[2293] = "Après la première torréfaction, le protocole entre broches sera affiché ici.";
		data[2294] = "Select/deselect a single entry";
		data[2295] = "Sélectionner/déselectionner une seule entrée";
		data[2298] = "Machine event-based auto-start and end of roast";
		data[2299] = "Démarrage et fin de torréfaction automatiques en fonction de l'événement";
		data[2300] = "To start your roast, please select a lot for every component";
		data[2301] = "Pour commencer votre torréfaction, sélectionnez un lot pour chaque composant";
		data[2308] = "Login cancelled by the user";
		data[2309] = "Connexion annulée par l'utilisateur";
		data[2314] = "Smart features";
		data[2315] = "Fonctionnalités intelligentes";
		data[2322] = "Kapok PIDs";
		data[2323] = "Kapok PIDs";
		data[2328] = "No writable source found to control!";
		data[2329] = "Aucune source enregistrable trouvée à contrôler!";
		data[2334] = "Minimum gas";
		data[2335] = "Gaz minimum";
		data[2336] = "Version";
		data[2337] = "Version";
		data[2340] = "Start of roast";
		data[2341] = "Début de la torréfaction";
		data[2352] = "Profile";
		data[2353] = "Profil";
		data[2358] = "Prediction:";
		data[2359] = "Prédiction\u00a0:";
		data[2362] = "For the change to take effect you have to log out of your operating system account!";
		data[2363] = "Pour que la modification soit prise en compte, vous devez vous déconnecter de votre système d’exploitation\u00a0!";
		data[2370] = "Clear";
		data[2371] = "Effacer";
		data[2372] = "Notification {0,number,#0} of {1,number,#0}";
		data[2373] = "Notification {0,number,#0} sur {1,number,#0}";
		data[2378] = "Increase your efficiency by learning new shortcuts:";
		data[2379] = "Améliorez votre efficacité en apprenant de nouveaux raccourcis\u00a0:";
		data[2382] = "Configure at least one channel to start roasting!\n" 
			+ "Open \"Preferences -> Machine\" and select a probe type, a curve name and enable visibility.";
		data[2383] = "Vous devez configurer au moins un canal pour pouvoir commencer la torréfaction\u00a0!\n" 
			+ "Allez dans \"Préférences\u00a0>\u00a0Machine\", puis sélectionnez un type de sonde et un nom de courbe et activez la visibilité.";
		data[2384] = "Drum pressure control";
		data[2385] = "Contrôle de la pression de tambour";
		data[2390] = "System";
		data[2391] = "Système";
		data[2392] = "Stack temp.";
		data[2393] = "Temp. de la broche";
		data[2394] = "Zoom in/out roast chart";
		data[2395] = "Zoomer/dézoomer le graphique de torréfaction";
		data[2396] = "Gas";
		data[2397] = "Gaz";
		data[2398] = "A support ticket (#{0}) has been created. A support representative will send you a personal response.\nWe have sent you a ticket confirmation email to {1}. If you want to add comments or an update, simply respond to the confirmation email.";
		data[2399] = "Un ticket d’assistance (#{0}) a été créé. Un agent d’assistance va vous envoyer une réponse personnelle. Nous vous avons envoyé un e-mail de confirmation de ticket à {1}. Si vous voulez ajouter des commentaires ou une mise à jour, vous devez simplement répondre à l’e-mail de confirmation.";
		data[2404] = "Decimal with 3 digits (32-bit)";
		data[2405] = "Décimale à 3\u00a0chiffres (32-bit)";
		data[2408] = "Reset between batch timer";
		data[2409] = "Réinitialiser le minuteur entre broches";
		data[2410] = "Number of roasts";
		data[2411] = "Nombre de torréfactions";
		data[2420] = "Increase/decrease gas control (during roasting)";
		data[2421] = "Commande gaz augmentation/baisse (pendant la torréfaction)";
		data[2430] = "Test";
		data[2431] = "Test";
		data[2432] = "Please contact us if you have problems to obtain an up-to-date version of the Roasting Intelligence software.";
		data[2433] = "N’hésitez pas à nous contacter si vous avez le moindre problème pour obtenir une version à jour du logiciel Roasting\u00a0Intelligence.";
		data[2434] = "Defines the size for the labels. The size of the sections’ content is defined in proportion to the base font size.";
		data[2435] = "Définit la taille des étiquettes. La taille du contenu des sections est définie proportionnellement à la taille de la police de base.";
		data[2436] = "Reference roast:";
		data[2437] = "Torréfaction de référence:";
		data[2440] = "Assigned to";
		data[2441] = "Attribuée à";
		data[2442] = "To add a comment simply click on the chart. The comment will appear at the exact time where you clicked. You can of course change the time if you want!";
		data[2443] = "Pour ajouter un commentaire, il vous suffit de cliquer sur le graphique. Votre commentaire apparaîtra à l’instant exact où vous aurez cliqué. Vous pourrez bien entendu modifier le minutage si nécessaire.";
		data[2446] = "End";
		data[2447] = "Fin";
		data[2450] = "Please note, all of your data is intact and will be instantly accessible once this issue is resolved. We value our relationship with you tremendously and apologize in advance for any interruption to your business activities.";
		data[2451] = "Veuillez noter que toutes vos données sont intactes. Vous pourrez y accéder instantanément dès que le problème aura été résolu. Nous sommes très heureux de collaborer avec vous et vous prions de nous excuser pour la gêne occasionnée.";
		data[2452] = "Smart predictions";
		data[2453] = "Prédictions intelligentes";
		data[2464] = "Stop roasting (twice with stop confirmation enabled)";
		data[2465] = "Arrêter la torréfaction (deux fois si la confirmation d'arrêt est activée)";
		data[2470] = "_Exit";
		data[2471] = "_Quitter";
		data[2472] = "Demo control (fake control doing nothing)";
		data[2473] = "Contrôle de démonstration (contrôle factice qui ne fait rien)";
		data[2474] = "Restart required";
		data[2475] = "Redémarrage requis";
		data[2478] = "Auto-start not ready";
		data[2479] = "Pas prêt pour le démarrage automatique";
		data[2484] = "Please select a machine first!";
		data[2485] = "Vous devez d’abord sélectionner une machine\u00a0!";
		data[2492] = "_Preferences";
		data[2493] = "_Préférences";
		data[2498] = "Error updating roast!";
		data[2499] = "Impossible de mettre à jour la torréfaction\u00a0!";
		data[2500] = "Between batch time";
		data[2501] = "Temps entre broches";
		data[2504] = "n/a";
		data[2505] = "n.a.";
		data[2512] = "Error setting up measurement source";
		data[2513] = "Impossible de configurer la source de mesure";
		data[2514] = "Pre-fill";
		data[2515] = "Préremplir";
		data[2516] = "Slider controls";
		data[2517] = "Curseurs de contrôle";
		data[2518] = "Color change";
		data[2519] = "Changement couleur";
		data[2520] = "Comments to show and to be added (by reference and current roast)";
		data[2521] = "Commentaires à afficher et à ajouter (par référence et torréfaction en cours)";
		data[2532] = "Keyboard shortcuts: more efficient and memorable";
		data[2533] = "Raccourcis clavier\u00a0: Plus efficaces et mémorisables";
		data[2534] = "Username";
		data[2535] = "Nom d’utilisateur";
		data[2540] = "Add second crack comment";
		data[2541] = "Ajouter un commentaire sur le deuxième crack";
		data[2546] = "Download and install the temperature sensor driver for {0}:\n{1}";
		data[2547] = "Téléchargez et installez le pilote de la sonde de température pour {0}:\n{1}";
		data[2548] = "Error updating roast:";
		data[2549] = "Impossible de mettre la torréfaction à jour\u00a0:";
		data[2550] = "Temperature sensor (Ungrounded K/J/E/T-type thermocouples)";
		data[2551] = "Sonde de température (thermocouple de type\u00a0K/J/E/T non mis à la terre)";
		data[2558] = "Channel";
		data[2559] = "Canal";
		data[2560] = "Transducer 11 wc (IR series on LP gas)";
		data[2561] = "Transducteur 11\u00a0wc (série\u00a0IR au GPL)";
		data[2562] = "Rate of Rise (RoR) settings";
		data[2563] = "Réglages Rate of Rise (RoR)";
		data[2570] = "Curve analyzer";
		data[2571] = "Analyseur de courbe";
		data[2572] = "An unsynchronized file is still waiting for upload!";
		data[2573] = new String[] {
			"Un fichier non synchronisé est en attente de téléchargement!",
			"{0} fichiers non synchronisés sont en attente de téléchargement!",
		};
		data[2576] = "Current roast";
		data[2577] = "Torréfaction actuelle";
		data[2580] = "Every roast";
		data[2581] = new String[] {
			"Chaque torréfaction",
			"Chaque {0} torréfactions",
		};
		data[2584] = "Mark as Won't do";
		data[2585] = "Marquer comme Ne fera pas";
		data[2586] = "Noise smoothing";
		data[2587] = "Lissage des variations";
		data[2588] = "Error updating task:";
		data[2589] = "Erreur lors de la mise à jour de la tâche\u00a0:";
		data[2592] = "Database";
		data[2593] = "Base de données";
		data[2594] = "We have recently attempted to contact your business regarding your Pelviria account multiple times, but have yet to receive a reply. Please contact {0} for assistance in quickly regaining access to your account. If you are reading this message outside US business hours (7:00 am-5:00 pm PST) or EU business hours (8:00 am-6:00 pm CET) please copy {1} in your email to our accounting department.";
		data[2595] = "Nous avons essayé de vous contacter à plusieurs reprises à propos de votre compte Pelviria, sans succès. Nous vous invitons à nous envoyer un message à {0} pour rétablir au plus vite l’accès à votre compte. Si vous lisez ce message en dehors des heures de bureau des États-Unis (7\u00a0h-17\u00a0h\u00a0PST) ou d’Europe (8\u00a0h-18\u00a0h\u00a0CET), merci de mettre notre service comptabilité ({1}) en copie de votre message.";
		data[2602] = "Stop";
		data[2603] = "Arrêter";
		data[2604] = "Detect end when temperature drops by";
		data[2605] = "Détecter la fin quand la température diminue de";
		data[2606] = "Waiting for the hopper to be opened!";
		data[2607] = "En attente de l'ouverture de la trémie !";
		data[2612] = "Phidgets/Shihlin controls (USB port on the back)";
		data[2613] = "Commandes phidgets/shihlin (port USB à l'arrière)";
		data[2620] = "To do";
		data[2621] = "À faire";
		data[2632] = "Typhoon PLC";
		data[2633] = "Typhoon PLC";
		data[2640] = "Print";
		data[2641] = "Imprimer";
		data[2646] = "Error starting application";
		data[2647] = "Impossible de démarrer l’application";
		data[2650] = "Start weight";
		data[2651] = "Poids initial";
		data[2652] =
			"We’ve revamped RI’s keyboard shortcuts! Our goal? To base them on universal shortcuts, make them easier to remember & conflict-free, and make space for other shortcuts coming soon.\n\n"
			+ "The featured image is an example of some key actions on an English keyboard. We recommend checking the new shortcuts before you start roasting.";
		data[2653] =
			"Nous avons réorganisé les raccourcis clavier de RI\u00a0! Notre objectif\u00a0? Les baser sur les raccourcis universels, les rendre plus faciles à mémoriser et sans conflit, et faire de la place pour d'autres futurs raccourcis.\n\n"
			+ "L'image présentée est un exemple d'actions clés sur un clavier anglais. Nous vous recommandons de vérifier les nouveaux raccourcis avant de commencer à torréfier.";
		data[2656] = "A known feature is now more robust: Replay Sliders";
		data[2657] = "Une fonctionnalité connue est maintenant plus robuste\u00a0: Répéter les curseurs";
		data[2660] = "Total";
		data[2661] = "Total";
		data[2666] = "Cmd+Click";
		data[2667] = "Cmd+Clic";
		data[2680] = "Yearly";
		data[2681] = "Annuel";
		data[2684] = "Text comment";
		data[2685] = "Commentaire texte";
		data[2686] = "Descriptors";
		data[2687] = "Descripteurs";
		data[2692] = "Restart between batch protocol";
		data[2693] = "Redémarrer le protocole entre broches";
		data[2696] = "Orientation";
		data[2697] = "Orientation";
		data[2698] = "There is no data available for this roast at the moment.";
		data[2699] = "Aucune donnée disponible pour cette torréfaction actuellement.";
		data[2700] = "Stop roasting requires a second click for confirmation";
		data[2701] = "Confirmer l’arrêt de la torréfaction par un second clic";
		data[2702] = "General";
		data[2703] = "Général";
		data[2708] = "Afterburner 2";
		data[2709] = "Post-combustion\u00a02";
		data[2710] =
			"Drag and drop items from the left side onto the template to configure your label for printing. "
			+ "Sections with subdivisions (e.g. B.1, B.2, B.3) will automatically fill in empty space should they contain less than the maximum amount of information. "
			+ "Empty sections will be ignored and not use any space on the label.";
		data[2711] =
			"Pour configurer une étiquette pour l'impression, faites glisser et déposez les éléments à gauche sur le modèle. "
			+ "Les sections avec des sous-sections (par exemple B.1, B.2, B.3) contenant moins que la quantité maximale d'informations "
			+ "rempliront automatiquement l'espace vide. Les sections vides seront ignorées et n'occuperont pas d'espace sur l'étiquette.";
		data[2718] = "Update";
		data[2719] = "Mettre à jour";
		data[2728] = "Lilla PLC";
		data[2729] = "Lilla PLC";
		data[2730] = "Synchronize local data with the Pelviria web platform";
		data[2731] = "Synchroniser les données locales avec la plateforme web Pelviria";
		data[2732] = "Web service URL";
		data[2733] = "URL du service en ligne";
		data[2736] = "Temperature-based auto-start and end of roast";
		data[2737] = "Démarrage et fin automatiques de torréfaction en fonction de la température";
		data[2738] =
			"We have made changes to RI keyboard shortcuts to ensure they are easier to discover, memorize and don't conflict with those of other programs, "
			+ "actions within RI, or potential new shortcuts added in the future.\n\n"
			+ "If you are used to old shortcuts, we suggest reviewing the new list, which can be found under \"Help -> Keyboard shortcuts\".";
		data[2739] =
			"Nous avons modifié les raccourcis clavier du RI pour les rendre plus faciles à découvrir et à mémoriser et éviter qu'ils entrent en conflit "
			+ "avec ceux d'autres programmes, avec des actions au sein du RI ou avec de nouveaux raccourcis qui pourraient être ajoutés un jour.\n\n"
			+ "Si vous avez l'habitude des anciens raccourcis, nous vous conseillons de consulter la nouvelle liste qui se trouve sous «\u00a0Aide -> Raccourcis clavier\u00a0».";
		data[2740] = "Text";
		data[2741] = "Texte";
		data[2742] = "Finalize and upload the current roast";
		data[2743] = "Finaliser et téléverser la torréfaction actuelle";
		data[2748] = "Smart roast completed";
		data[2749] = "Torréfaction intelligente terminée";
		data[2752] = "Export log files";
		data[2753] = "Exporter les fichiers-journaux";
		data[2754] = "Weight (Start / End / Loss)";
		data[2755] = "Poids (initial/final/perte)";
		data[2756] = "Abort roasting";
		data[2757] = "Abandonner la torréfaction";
		data[2764] = "Ctrl+Click";
		data[2765] = "Ctrl+Clic";
		data[2766] = "Find out more in this manual.";
		data[2767] = "Découvrez plus d'informations dans ce manuel.";
		data[2778] = "Read the article “Isolating probes”.";
		data[2779] = "Lire l'article \"isoler les sondes\".";
		data[2780] = "Portrait";
		data[2781] = "Portrait";
		data[2786] = "Generic Modbus over serial port";
		data[2787] = "Modbus générique sur port série";
		data[2788] = "Roasts";
		data[2789] = "Torréfactions";
		data[2790] = "Sensitive";
		data[2791] = "Sensible";
		data[2792] = "Interface";
		data[2793] = "Interface";
		data[2798] = "Edit an entry";
		data[2799] = "Éditer une entrée";
		data[2800] = "Reference comments";
		data[2801] = "Commentaires sur les références";
		data[2804] = "Reset profile slider controls settings at end of roast cycle after {0} seconds";
		data[2805] = "Le curseur de réinitialisation du profil contrôle les paramètres pendant {0} seconde(s) après la fin du cycle de torréfaction";
		data[2806] = "Cmd+2";
		data[2807] = "Cmd+2";
		data[2808] = "First crack";
		data[2809] = "Premier crack";
		data[2810] = "Two-columns pre-roast screen layout";
		data[2811] = "Mise en page de l'écran de pré-torréfaction à deux colonnes";
		data[2814] = "Critical Error";
		data[2815] = "Erreur critique";
		data[2818] = "Some of the changes will only be applied after a restart of the Roasting intelligence application. The application is closed now.";
		data[2819] = "Certaines modifications nécessitent le redémarrage de l’application Roasting Intelligence. L’application va se fermer.";
		data[2824] = "Slot";
		data[2825] = "Connecteur";
		data[2830] = "Date";
		data[2831] = "Date";
		data[2836] = "Parameters";
		data[2837] = "Paramètres";
		data[2842] = "Start and end of a roast";
		data[2843] = "Début et fin d'une torréfaction";
		data[2848] = "Language";
		data[2849] = "Langue";
		data[2850] = "Do you want to abort this roast and discard all recorded data?";
		data[2851] = "Voulez-vous vraiment abandonner cette torréfaction\u00a0? Les données enregistrées seront perdues.";
		data[2854] = "Reference roast";
		data[2855] = "Torréfaction de référence";
		data[2862] = "Mill City (all versions - Phidgets and PIDs/PLC)";
		data[2863] = "Mill City (toutes les versions - Phidgets et PIDs/PLC)";
		data[2866] = "Integer (32-bit)";
		data[2867] = "Nombre entier (32-bit)";
		data[2868] = "Results";
		data[2869] = "Résultats";
		data[2888] = "Curve";
		data[2889] = "Courbe";
		data[2890] = "Machine events differ between manufacturers and machine types. Wondering which events can trigger the auto-start and end of a roast for your machine?";
		data[2891] = "Les événements pris en charge par la machine diffèrent selon le fabricant et le type de machine. Souhaitez-vous savoir quels événements peuvent déclencher le démarrage et la fin automatiques de torréfaction sur votre machine\u00a0?";
		data[2900] = "Comment at:";
		data[2901] = "Ajouter un commentaire à\u00a0:";
		data[2904] = "Data bits";
		data[2905] = "Bits de données";
		data[2916] = "{0} selected";
		data[2917] = "{0} sélectionné";
		data[2918] = "First crack prediction and gas measurement need to be enabled in order for the flick prediction to work. A flick can be influenced by gas management around the first crack.";
		data[2919] = "La prédiction de first crack et la mesure de gaz doivent être activés pour que la prédiction de pic fonctionne. Un flick peut être influencé par la gestion de gaz à l'approche du first crack.";
		data[2922] = "New keyboard shortcuts";
		data[2923] = "Nouveaux raccourcis clavier";
		data[2924] = "Pelviria Roasting Intelligence";
		data[2925] = "Roasting Intelligence de Pelviria";
		data[2926] = "{0}: Version {1} (< {2}) not supported!";
		data[2927] = "{0} : Version {1} (< {2}) non supportée !";
		data[2936] = "The following errors occurred on application startup:";
		data[2937] = "Les erreurs suivantes survenaient au démarrage de l'application\u00a0:";
		data[2938] = "Fabrica Roasters PIDs";
		data[2939] = "Fabrica Roasters PIDs";
		data[2940] = "Carmomaq PLC (over Network)";
		data[2941] = "Carmomaq PLC (via réseau)";
		data[2944] = "Synchronize";
		data[2945] = "Synchronisation";
		data[2946] = "Pre-blends: More flexibility on profile ratios";
		data[2947] = "Pré-mélanges\u00a0: Plus de flexibilité dans les rapports de profil";
		data[2948] = "Synchronization pending";
		data[2949] = "Synchronisation en attente";
		data[2954] = "Username and password required!";
		data[2955] = "Vous devez saisir un nom d’utilisateur et un mot de passe\u00a0!";
		data[2966] = "Shutting down ...";
		data[2967] = "Arrêt en cours…";
		data[2974] = "Storage format gas";
		data[2975] = "Format d’enregistrement des gaz";
		data[2976] = "Show roast info";
		data[2977] = "Afficher les informations sur la torréfaction";
		data[2978] = "Productivity and help hints";
		data[2979] = "Astuces de productivité et d'assistance";
		data[2982] = "Maximum gas";
		data[2983] = "Gaz maximum";
		data[2984] = "Add airflow comment";
		data[2985] = "Ajouter un commentaire sur l'arrivée d'air";
		data[2986] = "Serial port";
		data[2987] = "Port série";
		data[2990] = "Warning";
		data[2991] = "Attention";
		data[2992] = "Chart";
		data[2993] = "Graphique";
		data[3008] = "No printer found!";
		data[3009] = "Aucune imprimante trouvée\u00a0!";
		data[3010] = "Bending RI to your needs: Reorder measurements";
		data[3011] = "Adaptez RI à vos besoins\u00a0: Réorganiser les mesures";
		data[3018] =
			"Say goodbye to the old RI4 “Measurement values” window, where your curve values were displayed every 30 seconds.\n\n"
			+ "In RI5, the power is in your hands: get axis values of your chart by simply using mouse coordinates for insights on potential trajectories, while also discovering current curves values and deviations from those of your reference curve.";
		data[3019] =
			"Dites adieu à l'ancienne fenêtre «\u00a0Valeurs de mesure\u00a0» de RI4, dans laquelle les valeurs de vos courbes étaient affichées toutes les 30 secondes.\n\n"
			+ "Dans RI5, le pouvoir est entre vos mains\u00a0: récupérez les valeurs des axes de votre graphique en utilisant simplement les coordonnées de la souris pour obtenir des informations sur les trajectoires potentielles, tout en découvrant les valeurs des courbes actuelles et les écarts par rapport à celles de votre courbe de référence.";
		data[3024] = "View, edit or delete comments during warm-up, pre-roast or throughout the roast.";
		data[3025] = "Visualiser, modifier ou supprimer les commentaires pendant l'échauffement, avant la torréfaction ou pendant toute la durée de la torréfaction.";
		data[3026] = "Hide all";
		data[3027] = "Masquer tout";
		data[3028] = "End time";
		data[3029] = "Heure de fin";
		data[3032] = "Configuration";
		data[3033] = "Configuration";
		data[3036] = "Other temp.";
		data[3037] = "Temp. autre";
		data[3040] = "Open in browser";
		data[3041] = "Ouvrir dans le navigateur";
		data[3052] = "Replay off";
		data[3053] = "Replay désactivé";
		data[3058] = "Keyboard\u0004Meta";
		data[3059] = "Mod";
		data[3064] = "Encoding";
		data[3065] = "Encodage en cours";
		data[3070] = "Fatal error";
		data[3071] = "Erreur irrécupérable";
		data[3092] = "Discard or save changes to close the batch!";
		data[3093] = "Supprimez ou sauvegardez les modifications pour conclure la broche !";
		data[3094] = "Chart lines";
		data[3095] = "Lignes de tableau";
		data[3096] = "Your account has been put on hold!";
		data[3097] = "Votre compte a été bloqué\u00a0!";
		data[3104] = "PLC with legacy software version (no floating point support)";
		data[3105] = "PLC avec version ancienne du logiciel (pas de support de virgule flottante)";
		data[3110] = "Marks Color change, First crack and Second crack based on your roasting profile’s bean temperature.";
		data[3111] = "Marque le changement de couleur, le premier crack et le second crack en fonction de la température du grain de votre profil de torréfaction.";
		data[3114] = "Error loading native library!";
		data[3115] = "Impossible de charger la bibliothèque native\u00a0!";
		table = data;
	}

	public static long pluralEval(long n) {
		return n > 1 ? 1 : 0;
	}

	// Open-addressing hash lookup: keys at even indices, translations at the following odd index
	public Object lookup(final String msgid)
	{
		int idx;
		{
			int hash_val = msgid.hashCode() & 0x7fffffff;
			idx = (hash_val % 1559) << 1;
			{
				Object found = table[idx];
				if (found != null)
				{
					if (msgid.equals(found))
					{
						return table[idx + 1];
					}
					int incr = ((hash_val % 1557) + 1) << 1;
					for (;;)
					{
						idx += incr;
						if (idx >= 3118)
						{
							idx -= 3118;
						}
						found = table[idx];
						if (found == null)
						{
							break;
						}
						if (msgid.equals(found))
						{
							return table[idx + 1];
						}
					}
				}
			}
			return null;
		}
	}

	public Object handleGetObject(final String msgid) throws java.util.MissingResourceException
	{
		Object value = lookup(msgid);
		return value instanceof String[] ? ((String[])value)[0] : value;
	}

	public Enumeration<String> getKeys()
	{
		return new java.util.Enumeration<String>()
			{
				private int idx = 0;
				{
					while (idx < 3118 && table[idx] == null)
					{
						idx += 2;
					}
				}
				public boolean hasMoreElements()
				{
					return (idx < 3118);
				}
				public String nextElement()
				{
					Object key = table[idx];
					do
					{
						idx += 2;
					}
					while (idx < 3118 && table[idx] == null);
					return (String) key;
				}
			};
	}

	public ResourceBundle getParent()
	{
		return parent;
	}
}
