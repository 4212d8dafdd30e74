import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_cs extends ResourceBundle {
	private static final String[] MSGID_PLURAL_TABLE = {
			// 328
			"{0} unsynchronized files are still waiting for upload!",
			// 1178
			"Sources connected" };

	private static final Object[] table;
	static {
		final Object[] o = new Object[1514];
		o[0] = "";
		// 1
		o[1] = "Project-Id-Version: roasting-intelligence\nReport-Msgid-Bugs-To: \nPO-Revision-Date: 2024-09-30 13:01\nLast-Translator: \nLanguage-Team: Czech\nLanguage: cs_CZ\nMIME-Version: 1.0\nContent-Type: text/plain; charset=UTF-8\nContent-Transfer-Encoding: 8bit\nPlural-Forms: nplurals=4; plural=(n==1) ? 0 : (n>=2 && n<=4) ? 1 : 3;\nX-Crowdin-Project: roasting-intelligence\nX-Crowdin-Project-ID: 344383\nX-Crowdin-Language: cs\nX-Crowdin-File: /develop/po/roastingintelligence.pot\nX-Crowdin-File-ID: 452\n";
		// 3
		o[2] = "Online help";
		o[3] = "Online nápověda";
		// 7
		o[6] = "Drying";
		o[7] = "Sušení";
		// 11
		o[10] = "Return temp.";
		o[11] = "Vratná teplota";
		// 13
		o[12] = "Units";
		o[13] = "Jednotky";
		// 17
		o[16] = "Keyboard shortcuts";
		o[17] = "Klávesové zkratky";
		// 19
		o[18] = "Slave Id bean temp.";
		o[19] = "Slave ID teploty zrna";
		// 25
		o[24] = "{0}: Version {1} (< {2}) not supported!";
		o[25] = "{0}: Verze {1} (< {2}) není podporována!";
		// 33
		o[32] = "Statistics";
		o[33] = "Statistiky";
		// 37
		o[36] = "Pre-fill";
		o[37] = "Přednaplnit";
		// 39
		o[38] = "Machine";
		o[39] = "Stroj";
		// 41
		o[40] = "One or more comments are out of the time range and will be removed if you don't adjust their times in the comments window!\nOr do you want to proceed and drop them?";
		o[41] = "Jeden nebo více komentářů je mimo časový úsek a pokud neupravíte jejich čas v okně s komentáři, budou odstraněny.\nNebo chcete pokračovat a tyto komentáře odstranit?";
		// 47
		o[46] = "Color change";
		o[47] = "Změna barvy";
		// 49
		o[48] = "Error syncing data!";
		o[49] = "Chyba při synchronizaci dat!";
		// 51
		o[50] = "Max";
		o[51] = "Max.";
		// 57
		o[56] = "Enable replay feature";
		o[57] = "Povolit replay";
		// 59
		o[58] = "Transducer 6 wc (IR-12 with natural gas)";
		o[59] = "Transduktor 6 wc (série IR na zemní plyn)";
		// 69
		o[68] = "Error";
		o[69] = "Chyba";
		// 77
		o[76] = "With {0} this version will be disabled!";
		o[77] = "S {0} bude tato verze dezaktivována!";
		// 83
		o[82] = "Bühler PLC";
		o[83] = "Bühler PLC";
		// 87
		o[86] = "Port";
		o[87] = "Vstup";
		// 91
		o[90] = "Storage format temperatures";
		o[91] = "Formát archivace teplot";
		// 95
		o[94] = "Lot not available";
		o[95] = "Šarže není k dispozici";
		// 101
		o[100] = "IP-CC PLC";
		o[101] = "IP-CC PLC";
		// 107
		o[106] = "Descriptors";
		o[107] = "Deskriptory";
		// 109
		o[108] = "Start weight";
		o[109] = "Počáteční váha";
		// 113
		o[112] = "Maillard";
		o[113] = "Maillardova reakce";
		// 119
		o[118] = "Roast value";
		o[119] = "Stupeň pražení";
		// 121
		o[120] = "Airflow";
		o[121] = "Odtah vzduchu";
		// 125
		o[124] = "San Franciscan PID";
		o[125] = "San Franciscan PID";
		// 133
		o[132] = "Error saving preferences";
		o[133] = "Chyba při ukládání předvoleb";
		// 135
		o[134] = "Preferences";
		o[135] = "Preference";
		// 137
		o[136] = "Hint: Credentials are the same as for the Pelviria web platform.";
		o[137] = "Nápověda: Identifikátory jsou stejné jako pro on-line platformu Pelviria.";
		// 143
		o[142] = "Remaining";
		o[143] = "Zbývá";
		// 149
		o[148] = "Date";
		o[149] = "Datum";
		// 151
		o[150] = "Storage format gas";
		o[151] = "Formát archivace plynů";
		// 153
		o[152] = "No profile loaded!";
		o[153] = "Nenahrán žádný profil!";
		// 161
		o[160] = "Description";
		o[161] = "Popis";
		// 167
		o[166] = "Weight (Start / End / Loss)";
		o[167] = "Váha (Počáteční / Koncová/ Úbytek)";
		// 171
		o[170] = "Login failed";
		o[171] = "Přihlášení se nepodařilo";
		// 177
		o[176] = "Error loading native library!";
		o[177] = "Chyba při načítání nativní knihovny!";
		// 181
		o[180] = "Increase/decrease gas control (during roasting)";
		o[181] = "Zvýšit/snížit kontrolu plynu (při pražení)";
		// 185
		o[184] = "Shutting down ...";
		o[185] = "Systém se vypíná...";
		// 187
		o[186] = "Gas control";
		o[187] = "Kontrola plynu";
		// 189
		o[188] = "Show gas curve as comments when there are no more than {0}";
		o[189] = "Ukázat křivku plynů ve tvaru komentářů, pokud jich není více než {0}";
		// 191
		o[190] = "Wrong username and/or password!";
		o[191] = "Nesprávné uživatelské jméno a/nebo heslo!";
		// 193
		o[192] = "Comments";
		o[193] = "Komentáře";
		// 205
		o[204] = "Fahrenheit";
		o[205] = "Fahrenheit";
		// 207
		o[206] = "Start roasting";
		o[207] = "Zahájit pražení";
		// 209
		o[208] = "Env. temp.";
		o[209] = "Teplota prostředí";
		// 213
		o[212] = "Deviation";
		o[213] = "Odchylka";
		// 215
		o[214] = "Replay";
		o[215] = "Replay";
		// 219
		o[218] = "Integer (16-bit)";
		o[219] = "Celé číslo (16-bit)";
		// 225
		o[224] = "Phidget/Delta controls (data port on control panel and Phidget)";
		o[225] = "Kontroly Phidget/Delta (datový vstup na kontrolním panelu a Phidget)";
		// 227
		o[226] = "Configure at least one channel to start roasting!\nOpen \"Preferences -> Machine\" and select a probe type, a curve name and enable visibility.";
		o[227] = "Nakonfigurujte alespoň jeden komunikační kanál pro zahájení pražení!\nOtevřete \"Předvolby-> Stroj\" a vyberte typ sondy, název křivky a povolte viditelnost.";
		// 233
		o[232] = "Inlet temp.";
		o[233] = "Vstupní teplota";
		// 235
		o[234] = "Turning point";
		o[235] = "Zlomový bod";
		// 241
		o[240] = "Some of the changes will only be applied after a restart of the Roasting intelligence application. The application is closed now.";
		o[241] = "Některé změny budou zavedeny až po restartování aplikace Roasting intelligence. Aplikace se nyní zavře.";
		// 251
		o[250] = "None";
		o[251] = "Žádný";
		// 255
		o[254] = "Y-axis";
		o[255] = "Osa Y";
		// 257
		o[256] = "Replay off";
		o[257] = "Replay vypnuto";
		// 265
		o[264] = "Exhaust";
		o[265] = "Výfuk";
		// 269
		o[268] = "Register bean temp.";
		o[269] = "Registr teploty zrna";
		// 273
		o[272] = "Password";
		o[273] = "Heslo";
		// 275
		o[274] = "Proaster PIDs (Autonics TK4S)";
		o[275] = "Proaster PIDs (Autonics TK4S)";
		// 279
		o[278] = "Comment at:";
		o[279] = "Komentář k:";
		// 281
		o[280] = "We have recently attempted to contact your business regarding your Pelviria account multiple times, but have yet to receive a reply. Please contact {0} for assistance in quickly regaining access to your account. If you are reading this message outside US business hours (7:00 am-5:00 pm PST) or EU business hours (8:00 am-6:00 pm CET) please copy {1} in your email to our accounting department.";
		o[281] = "V poslední době jsme se Vaši firmu pokusili opakovaně kontaktovat ohledně Vašeho účtu Pelviria, bohužel neúspěšně. Prosím kontaktujte {0}, kde Vám pomohou rychle získat zpět přístup k Vašemu účtu. Pokud tuto zprávu čtete mimo úřední hodiny v USA (07.00 - 17.00 PST) nebo úřední hodiny v EU (08.00 - 18.00 CET), prosím zkopírujte {1} do Vašeho emailu našemu účetnímu oddělení.";
		// 285
		o[284] = "Slot";
		o[285] = "Slot";
		// 287
		o[286] = "Your current application version ({0}) is lower than the recommended version ({1})!\nPlease install an update from {2}!";
		o[287] = "Vaše současná verze ({0}) je nižší než doporučená verze ({1})!\nNainstalujte si prosím novější verzi z {2}!";
		// 289
		o[288] = "Transducer 7 wc (IR series on natural gas)";
		o[289] = "Transduktor 7 wc (série IR na zemní plyn)";
		// 291
		o[290] = "Generic Modbus over Network (UDP)";
		o[291] = "Generický Modbus přes síť (UDP)";
		// 297
		o[296] = "Min";
		o[297] = "Min.";
		// 305
		o[304] = "Error setting up measurement source";
		o[305] = "Chyba při nastavování čidla měření";
		// 307
		o[306] = "Goals:";
		o[307] = "Cíle:";
		// 315
		o[314] = "Language";
		o[315] = "Jazyk";
		// 317
		o[316] = "Development";
		o[317] = "Rozvoj";
		// 319
		o[318] = "Transducer 11 wc (IR series on LP gas)";
		o[319] = "Transduktor 11 wc (série IR na zemní plyn)";
		// 321
		o[320] = "Confirm in {0}";
		o[321] = "Potvrdit v {0}";
		// 323
		o[322] = "Landscape";
		o[323] = "Na šířku";
		// 327
		o[326] = "Burner temp.";
		o[327] = "Teplota hořáku";
		// 329
		o[328] = "An unsynchronized file is still waiting for upload!";
		o[329] = new String[] {
				"Nesynchronizovaný soubor stále čeká na nahrání!",
				"{0} nesynchronizovaných souborů stále čeká na nahrání!",
				"{0} nesynchronizovaných souborů stále čeká na nahrání!",
				"{0} nesynchronizované soubory stále čekají na nahrání!" };
		// 333
		o[332] = "End time";
		o[333] = "Čas konce pražení";
		// 341
		o[340] = "Fatal error";
		o[341] = "Fatální chyba";
		// 345
		o[344] = "Decimal with 1 digit (16-bit)";
		o[345] = "Desetinné číslo s 1 číslicí (16-bit)";
		// 349
		o[348] = "Support";
		o[349] = "Podpora";
		// 351
		o[350] = "End";
		o[351] = "Konec";
		// 355
		o[354] = "Decimal with 2 digits (32-bit)";
		o[355] = "Desetinné číslo s 2 číslicemi (32-bit)";
		// 359
		o[358] = "Roasts";
		o[359] = "Pražení";
		// 361
		o[360] = "Replay on";
		o[361] = "Replay zapnuto";
		// 367
		o[366] = "Roast";
		o[367] = "Pražení";
		// 371
		o[370] = "Cancel";
		o[371] = "Zrušit";
		// 379
		o[378] = "Kirsch+Mausser UG22 PLC";
		o[379] = "Kirsch+Mausser UG22 PLC";
		// 381
		o[380] = "Roasted";
		o[381] = "Upraženo";
		// 383
		o[382] = "Profile notes";
		o[383] = "Poznámky k profilu";
		// 391
		o[390] = "Gas";
		o[391] = "Plyn";
		// 393
		o[392] = "Username";
		o[393] = "Uživatelské jméno";
		// 395
		o[394] = "Abort";
		o[395] = "Ukončit";
		// 401
		o[400] = "Weight loss";
		o[401] = "Úbytek váhy";
		// 411
		o[410] = "ZIP files (.zip)";
		o[411] = "Soubory ZIP (.zip)";
		// 415
		o[414] = "Phidgets/Delta controls (USB port on the back)";
		o[415] = "Kontroly Phidgets/Delta (USB vstup na zadní straně)";
		// 419
		o[418] = "Data bits";
		o[419] = "Datové bity";
		// 421
		o[420] = "Lilla PLC";
		o[421] = "Lilla PLC";
		// 423
		o[422] = "Hostname/IP address";
		o[423] = "Jméno hostitele/IP adresa";
		// 425
		o[424] = "Drum temp.";
		o[425] = "Teplota bubnu";
		// 427
		o[426] = "Afterburner 2";
		o[427] = "Následné spalování 2";
		// 429
		o[428] = "Roast color";
		o[429] = "Barva pražení";
		// 439
		o[438] = "Duration";
		o[439] = "Délka";
		// 443
		o[442] = "Click anywhere on the chart to add a comment";
		o[443] = "Chcete-li přidat komentář, klepněte na libovolné místo v grafu.";
		// 445
		o[444] = "_Account";
		o[445] = "_Účet";
		// 451
		o[450] = "Temperature drop required to trigger these events. To detect the start the threshold has to be reached within 30 seconds, for the end within 5 seconds.";
		o[451] = "K zahájení těchto činností je vyžadován pokles teploty. Pro detekci začátku musí být práh dosažen do 30 vteřin, pro detekci konce do 5 vteřin.";
		// 459
		o[458] = "Customize comments";
		o[459] = "Personalizovat komentáře";
		// 463
		o[462] = "Print";
		o[463] = "Tisk";
		// 465
		o[464] = "Submit a support ticket";
		o[465] = "Odeslat ticket podpory";
		// 469
		o[468] = "Close";
		o[469] = "Zavřít";
		// 481
		o[480] = "Chart";
		o[481] = "Graf";
		// 483
		o[482] = "Negative values allowed! All times are recalculated in relation to this value.";
		o[483] = "Záporné hodnoty povoleny! Všechny časy jsou přepočítány ve vztahu k této hodnotě.";
		// 491
		o[490] = "Encoding";
		o[491] = "Šifrování";
		// 499
		o[498] = "Your account has been put on hold!";
		o[499] = "Váš účet byl pozastaven!";
		// 501
		o[500] = "Profile:";
		o[501] = "Profil:";
		// 507
		o[506] = "Phidgets only";
		o[507] = "Pouze Phidgets";
		// 509
		o[508] = "Big-Endian word order (32-bit)";
		o[509] = "Architektura Big-Endian (32-bit)";
		// 513
		o[512] = "Stop";
		o[513] = "Zastavit";
		// 515
		o[514] = "Pressure";
		o[515] = "Tlak";
		// 521
		o[520] = "Team members";
		o[521] = "Členové týmu";
		// 527
		o[526] = "Continue offline";
		o[527] = "Pokračovat v režimu offline";
		// 529
		o[528] = "Error loading file {0}";
		o[529] = "Omyl při nahrávání souboru {0}";
		// 533
		o[532] = "Please select a machine!";
		o[533] = "Prosím, vyberte stroj!";
		// 535
		o[534] = "Stop roasting requires a second click for confirmation";
		o[535] = "Potvrďte zastavení pražení druhým kliknutím";
		// 537
		o[536] = "No sources connected";
		o[537] = "Žádné zapojené zdroje";
		// 539
		o[538] = "Discard";
		o[539] = "Zahodit";
		// 545
		o[544] = "Minimum rise rate has to be less than maximum rise rate!";
		o[545] = "Minimální rychlost zahřátí musí být nižší než maximální rychlost zahřátí!";
		// 549
		o[548] = "Serial port";
		o[549] = "Sériový vstup";
		// 559
		o[558] = "Next roast";
		o[559] = "Další pražení";
		// 571
		o[570] = "Height";
		o[571] = "Výška";
		// 579
		o[578] = "End weight";
		o[579] = "Konečná váha";
		// 583
		o[582] = "Changes to this setting only take effect after restarting the application.";
		o[583] = "Změny nastavení se projeví až po restartování aplikace.";
		// 585
		o[584] = "System setup";
		o[585] = "Nastavení systému";
		// 587
		o[586] = "Last synced: {0}";
		o[587] = "Poslední synchronizace: {0}";
		// 611
		o[610] = "Missed goals";
		o[611] = "Nesplněné cíle";
		// 613
		o[612] = "Floating-point (32-bit)";
		o[613] = "Pohyblivá řádová čárka (32-bit)";
		// 615
		o[614] = "Profiles";
		o[615] = "Profily";
		// 625
		o[624] = "_Preferences";
		o[625] = "_Preference";
		// 627
		o[626] = "Goals";
		o[627] = "Cíle";
		// 629
		o[628] = "Channel";
		o[629] = "Kanál";
		// 637
		o[636] = "Your log files will be automatically attached to provide additional technical information related directly to your feedback.";
		o[637] = "Vaše logy budou automaticky připojeny, aby Vám poskytly dodatečné informace týkající se přímo Vaší zpětné vazby.";
		// 639
		o[638] = "Loading machine preferences ...";
		o[639] = "Probíhá nahrávání nastavení parametrů stroje...";
		// 647
		o[646] = "General";
		o[647] = "Obecné";
		// 663
		o[662] = "Reset productivity hints";
		o[663] = "Přenastavit rady produktivity";
		// 665
		o[664] = "Coffeetool PLC";
		o[665] = "Coffeetool PLC";
		// 677
		o[676] = "Database";
		o[677] = "Databáze";
		// 679
		o[678] = "Force start";
		o[679] = "Vynutit spuštění";
		// 681
		o[680] = "Error packing files";
		o[681] = "Chyba při komprimaci souborů";
		// 691
		o[690] = "End weight is greater than start weight!";
		o[691] = "Konečná hmotnost je větší než počáteční hmotnost!";
		// 693
		o[692] = "Do you really want to close the application?";
		o[693] = "Opravdu chcete ukončit aplikaci?";
		// 699
		o[698] = "Error updating roast!";
		o[699] = "Chyba při aktualizaci pražení!";
		// 711
		o[710] = "A roast is in progress! Do you really want to close the application?";
		o[711] = "Probíhá pražení! Opravdu chcete ukončit aplikaci?";
		// 721
		o[720] = "Parity";
		o[721] = "Parita";
		// 727
		o[726] = "Unknown host!";
		o[727] = "Neznámý hostitel!";
		// 737
		o[736] = "Error starting application";
		o[737] = "Chyba při spouštění aplikace";
		// 739
		o[738] = "Gas pressure";
		o[739] = "Tlak plynu";
		// 741
		o[740] = "Curve analyzer";
		o[741] = "Analyzátor křivky";
		// 743
		o[742] = "Save";
		o[743] = "Uložit";
		// 749
		o[748] = "Error updating roast:";
		o[749] = "Chyba při aktualizaci pražení:";
		// 753
		o[752] = "Forgot your password?";
		o[753] = "Zapomněl/a jste heslo?";
		// 763
		o[762] = "Storage format";
		o[763] = "Formát archivace";
		// 765
		o[764] = "Rate of Rise (RoR)";
		o[765] = "Rychlost zahřátí (RoR)";
		// 769
		o[768] = "Slave Id exhaust temp.";
		o[769] = "Slave ID teploty odpadního vzduchu";
		// 771
		o[770] = "Web service URL";
		o[771] = "URL webové služby";
		// 773
		o[772] = "Baud rate";
		o[773] = "Modulační rychlost";
		// 777
		o[776] = "End weight is negative!";
		o[777] = "Záporná konečná váha!";
		// 787
		o[786] = "Do you want to abort this roast and discard all recorded data?";
		o[787] = "Chcete přerušit tuto pražení a zahodit všechna zaznamenaná data?";
		// 789
		o[788] = "Production";
		o[789] = "Produkce";
		// 793
		o[792] = "Latest production cupping";
		o[793] = "Poslední ochutnávka";
		// 809
		o[808] = "Unknown host: {0}";
		o[809] = "Neznámý hostitel: {0}";
		// 813
		o[812] = "Register gas";
		o[813] = "Registr plynu";
		// 821
		o[820] = "Remember credentials";
		o[821] = "Zapamatovat si přihlašovací údaje";
		// 823
		o[822] = "Voltage divider (All models since 2018)";
		o[823] = "Rozdělovač napětí (všechny modely od r. 2018)";
		// 837
		o[836] = "Keyboard\u0004Ctrl";
		o[837] = "Ctrl";
		// 843
		o[842] = "Information";
		o[843] = "Informace";
		// 849
		o[848] = "Pelviria Roasting Intelligence";
		o[849] = "Pelviria Roasting Intelligence";
		// 855
		o[854] = "Total";
		o[855] = "Celkem";
		// 861
		o[860] = "Generic Modbus over Network (TCP)";
		o[861] = "Generický Modbus přes síť (TCP)";
		// 879
		o[878] = "Diedrich PLC";
		o[879] = "Diedrich PLC";
		// 881
		o[880] = "Demo sensor (replaying a curve from a file)";
		o[881] = "Demo senzor (přehrání křivky ze souboru)";
		// 883
		o[882] = "Ambient temp.";
		o[883] = "Teplota okolí";
		// 887
		o[886] = "Please note, all of your data is intact and will be instantly accessible once this issue is resolved. We value our relationship with you tremendously and apologize in advance for any interruption to your business activities.";
		o[887] = "Všechna vaše data zůstala nedotčena a budou okamžitě dostupná, jakmile bude tento problém vyřešen. Velmi si ceníme našeho vztahu s Vámi a předem se omlouváme za jakékoli narušení Vašich obchodních aktivit.";
		// 897
		o[896] = "Drum pressure";
		o[897] = "Tlak bubnu";
		// 901
		o[900] = "Diedrich Gas and Airflow (Phidgets)";
		o[901] = "Plyn a proudění vzduchu Diedrich (Phidgets)";
		// 903
		o[902] = "Submit";
		o[903] = "Odeslat";
		// 909
		o[908] = "Start time";
		o[909] = "Čas zahájení pražení";
		// 913
		o[912] = "_Logout";
		o[913] = "_Odhlásit";
		// 915
		o[914] = "Default (Current user)";
		o[915] = "Výchozí (aktuální uživatel)";
		// 919
		o[918] = "Integer (32-bit)";
		o[919] = "Celé číslo (32-bit)";
		// 921
		o[920] = "Restart required";
		o[921] = "Požadován restart";
		// 931
		o[930] = "Loring PLC";
		o[931] = "Loring PLC";
		// 935
		o[934] = "The roasting data has been copied to the system clipboard! Save it to a file to preserve it.";
		o[935] = "Data o pražení byla zkopírována do schránky systému! Uložte je do souboru, abyste je uchovali.";
		// 937
		o[936] = "Username and password required!";
		o[937] = "Zadejte uživatelské jméno a heslo!";
		// 945
		o[944] = "Giesen PLC";
		o[945] = "Giesen PLC";
		// 947
		o[946] = "Done";
		o[947] = "Hotovo";
		// 953
		o[952] = "Start weight is negative!";
		o[953] = "Záporná výchozí váha!";
		// 957
		o[956] = "Time";
		o[957] = "Čas";
		// 963
		o[962] = "The support ticket could not be created!\nPlease try again or contact us directly\nby sending an email to support@pelviria.com.";
		o[963] = "Ticket podpory nemohl být vytvořen!\nProsím, zkuste to znovu nebo nás kontaktujte\nemailem na adresu: support@roaster-help.example.";
		// 967
		o[966] = "PLC with legacy software version (no floating point support)";
		o[967] = "PLC se starší verzí softwaru (nepodporuje pohyblivou řádovou čárku)";
		// 971
		o[970] = "Select machine";
		o[971] = "Vybrat stroj";
		// 975
		o[974] = "Printer";
		o[975] = "Tiskárna";
		// 977
		o[976] = "By logging out personal data like user credentials and selected machine will be cleared! Do you want to proceed?";
		o[977] = "Při odhlášení budou ztraceny osobní údaje, zejména uživatelský přístup a zvolená pražička! Chcete pokračovat?";
		// 979
		o[978] = "Selected";
		o[979] = "Vybráno";
		// 981
		o[980] = "Dev. time ratio";
		o[981] = "Časový poměr dev. fáze";
		// 985
		o[984] = "Update";
		o[985] = "Aktualizovat";
		// 989
		o[988] = "Reverse landscape";
		o[989] = "Obráceně na šířku";
		// 999
		o[998] = "System default";
		o[999] = "Standardní nastavení systému";
		// 1007
		o[1006] = "Drum speed";
		o[1007] = "Rychlost bubnu";
		// 1013
		o[1012] = "No writable source found to control!";
		o[1013] = "Nebyl nalezen žádný kontrolovatelný zaznamenatelný zdroj!";
		// 1015
		o[1014] = "To start your roast, please select a lot for every component";
		o[1015] = "Pro zahájení pražení vyberte pro každý komponent šarži";
		// 1017
		o[1016] = "Temperature unit";
		o[1017] = "Jednotka teploty";
		// 1019
		o[1018] = "Charge";
		o[1019] = "Naložit";
		// 1023
		o[1022] = "Resistance temperature detectors (Pt100/Pt1000 RTDs)";
		o[1023] = "Detektor teploty odporu (RTD Pt100/Pt1000)";
		// 1031
		o[1030] = "Auto";
		o[1031] = "Automaticky";
		// 1037
		o[1036] = "Temperature sensor (Ungrounded K/J/E/T-type thermocouples)";
		o[1037] = "Teplotní senzor (neuzemněné termočlánky typu K/J/E/T)";
		// 1043
		o[1042] = "+- (Numpad)";
		o[1043] = "+- (číselná klávesnice)";
		// 1045
		o[1044] = "Decimal with 1 digit (32-bit)";
		o[1045] = "Desetinné číslo s 1 číslicí (32-bit)";
		// 1047
		o[1046] = "Temperature";
		o[1047] = "Teplota";
		// 1055
		o[1054] = "n/a";
		o[1055] = "není k dispozici";
		// 1057
		o[1056] = "You have to select a lot for every component!";
		o[1057] = "Pro každý komponent musíte vybrat šarži!";
		// 1065
		o[1064] = "Save roast";
		o[1065] = "Uložit pražení";
		// 1069
		o[1068] = "Weight";
		o[1069] = "Váha";
		// 1071
		o[1070] = "Decimal with 3 digits (32-bit)";
		o[1071] = "Desetinné číslo s 3 číslicemi (32-bit)";
		// 1073
		o[1072] = "Window closing";
		o[1073] = "Okno se zavírá";
		// 1079
		o[1078] = "Generic Siemens S7 over Network";
		o[1079] = "Generický Siemens S7 přes síť";
		// 1087
		o[1086] = "Rate of Rise";
		o[1087] = "Rychlost zahřívání (RoR)";
		// 1089
		o[1088] = "Detecting start ...";
		o[1089] = "Detekování začátku...";
		// 1097
		o[1096] = "_Synchronize";
		o[1097] = "_Synchronizovat";
		// 1099
		o[1098] = "Login";
		o[1099] = "Přihlášení";
		// 1101
		o[1100] = "Celsius";
		o[1101] = "Celsia";
		// 1103
		o[1102] = "Error loading Phidget driver!";
		o[1103] = "Chyba při načítání driveru Phidget!";
		// 1111
		o[1110] = "your operating system";
		o[1111] = "váš operační systém";
		// 1115
		o[1114] = "Generic Modbus over serial port";
		o[1115] = "Generický Modbus přes sériový vstup";
		// 1119
		o[1118] = "Minimum temperature has to be less than maximum temperature!";
		o[1119] = "Minimální teplota musí být nižší než maximální teplota!";
		// 1127
		o[1126] = "Other temp.";
		o[1127] = "Jiná teplota";
		// 1139
		o[1138] = "Mill City (all versions - Phidgets and PIDs/PLC)";
		o[1139] = "Mill City (všechny verze - Phidgets a PIDs/PLC)";
		// 1141
		o[1140] = "Start weight is larger than the machine's capacity!";
		o[1141] = "Počáteční váha přesahuje kapacitu stroje!";
		// 1143
		o[1142] = "Roast notes";
		o[1143] = "Poznámky k pražení";
		// 1149
		o[1148] = "Orientation";
		o[1149] = "Orientace";
		// 1155
		o[1154] = "Synchronize";
		o[1155] = "Synchronizovat";
		// 1157
		o[1156] = "Green coffee";
		o[1157] = "Zelená káva";
		// 1165
		o[1164] = "Syncing data ...";
		o[1165] = "Probíhá synchronizace dat...";
		// 1167
		o[1166] = "Development time";
		o[1167] = "Doba fáze Development";
		// 1169
		o[1168] = "Decimal with 2 digits (16-bit)";
		o[1169] = "Desetinné číslo s 2 číslicemi (16-bit)";
		// 1179
		o[1178] = "Source connected";
		o[1179] = new String[] { "Zdroj připojen", "Zdrojů připojeno",
				"Zdrojů připojeno", "Zdroje připojeny" };
		// 1181
		o[1180] = "Stack temp.";
		o[1181] = "Teplota komínu";
		// 1183
		o[1182] = "Machine\u0004None";
		o[1183] = "Žádný";
		// 1191
		o[1190] = "Please contact us if you have problems to obtain an up-to-date version of the Roasting Intelligence software.";
		o[1191] = "Kontaktujte nás prosím, pokud máte problémy se získáním aktuální verze softwaru Roasting Intelligence.";
		// 1197
		o[1196] = "Modbus function";
		o[1197] = "Funkce Modbus";
		// 1203
		o[1202] = "This is an outdated beta version and is no longer supported!\n\nRemove the software and install the current version from the following URL:";
		o[1203] = "Toto je zastaralá beta verze, která již není podporována!\n\nOdstraňte software a nainstalujte současnou verzi z tohoto odkazu:";
		// 1205
		o[1204] = "Type";
		o[1205] = "Typ";
		// 1209
		o[1208] = "_Links";
		o[1209] = "_Odkazy";
		// 1225
		o[1224] = "Register exhaust temp.";
		o[1225] = "Registr teploty odpadního vzduchu";
		// 1233
		o[1232] = "Stop roasting (twice to confirm)";
		o[1233] = "Zastavit pražení (pro potvrzení dvakrát klikněte)";
		// 1237
		o[1236] = "Before starting to roast you have to select a machine in the preferences!";
		o[1237] = "Před zahájením pražení musíte vybrat pražičku v předvolbách";
		// 1239
		o[1238] = "{0}: Duplicate use of channel {1} of {2}!";
		o[1239] = "{0}: Duplicitní použití kanálu {1} z {2}!";
		// 1241
		o[1240] = "Export log files";
		o[1241] = "Exportovat logy";
		// 1245
		o[1244] = "Roast value 1";
		o[1245] = "Hodnota pražení 1";
		// 1247
		o[1246] = "Roast value 2";
		o[1247] = "Hodnota pražení 2";
		// 1251
		o[1250] = "Width";
		o[1251] = "Šířka";
		// 1253
		o[1252] = "Please select a machine first!";
		o[1253] = "Nejprve vyberte stroj!";
		// 1259
		o[1258] = "To start your roast, please select a profile";
		o[1259] = "Pro zahájení pražení vyberte profil";
		// 1265
		o[1264] = "_Exit";
		o[1265] = "_Opustit";
		// 1275
		o[1274] = "No profile";
		o[1275] = "Žádný profil";
		// 1277
		o[1276] = "Your current application version ({0}) is lower than the minimum required version ({1})!\nPlease install an update from {2}!";
		o[1277] = "Vaše současná verze ({0}) aplikace je nižší než minimální požadovaná verze ({1})!\nNainstalujte si prosím novější verzi z {2}!";
		// 1283
		o[1282] = "Syncing ...";
		o[1283] = "Synchronizuji...";
		// 1289
		o[1288] = "Probat PLC";
		o[1289] = "Probat PLC";
		// 1291
		o[1290] = "Fan speed";
		o[1291] = "Rychlost ventilátoru";
		// 1301
		o[1300] = "Enable";
		o[1301] = "Povolit";
		// 1305
		o[1304] = "Error setting up measurement source: {0}";
		o[1305] = "Chyba při nastavování zdroje měření: {0}";
		// 1309
		o[1308] = "Critical Error";
		o[1309] = "Kritická chyba";
		// 1311
		o[1310] = "Typhoon PLC";
		o[1311] = "Typhoon PLC";
		// 1315
		o[1314] = "Mark as reference";
		o[1315] = "Označit jako referenci";
		// 1319
		o[1318] = "Bean temp.";
		o[1319] = "Teplota zrna";
		// 1329
		o[1328] = "Portrait";
		o[1329] = "Na výšku";
		// 1331
		o[1330] = "User is not in any groups!";
		o[1331] = "Uživatel není v žádné skupině!";
		// 1335
		o[1334] = "For the change to take effect you have to log out of your operating system account!";
		o[1335] = "Aby se změny uložily, musíte se odhlásit se svého účtu v operačním systému!";
		// 1339
		o[1338] = "Colortrack Real-time Laser";
		o[1339] = "ColorTrack Realtime laser";
		// 1343
		o[1342] = "Increase/decrease gas control (always)";
		o[1343] = "Zvýšit/snížit kontrolu plynu (vždy)";
		// 1345
		o[1344] = "Execute the following command on the terminal:\n{0}";
		o[1345] = "Na terminálu proveďte následující příkaz: \n{0}";
		// 1351
		o[1350] = "Today's production";
		o[1351] = "Dnešní produkce";
		// 1353
		o[1352] = "To add a comment simply click on the chart. The comment will appear at the exact time where you clicked. You can of course change the time if you want!";
		o[1353] = "Chcete-li přidat komentář, klikněte na graf. Komentář se objeví okamžitě při kliknutí. Čas můžete samozřejmě změnit!";
		// 1355
		o[1354] = "_Help";
		o[1355] = "_Nápověda";
		// 1359
		o[1358] = "Finish roasting";
		o[1359] = "Ukončit pražení";
		// 1369
		o[1368] = "Some curves range past the end time of the roast and will be cropped!\nDo you want to proceed and trim the curves?";
		o[1369] = "Některé křivky pokračují za ukončený čas pražení a budou zkráceny! \nChcete pokračovat a křivky zkrátit?";
		// 1377
		o[1376] = "Subject";
		o[1377] = "Předmět";
		// 1383
		o[1382] = "Final score";
		o[1383] = "Konečné skóre";
		// 1387
		o[1386] = "Abort roasting";
		o[1387] = "Ukončit pražení";
		// 1389
		o[1388] = "Version outdated";
		o[1389] = "Zastaralá verze";
		// 1393
		o[1392] = "Error connecting to {0}!";
		o[1393] = "Při připojování k {0} došlo k chybě.";
		// 1399
		o[1398] = "Phidgets/Shihlin controls (USB port on the back)";
		o[1399] = "Kontroly Phidgets/Shihlin (USB vstup na zadní straně)";
		// 1401
		o[1400] = "Connecting to {0} ...";
		o[1401] = "Připojování k {0}...";
		// 1413
		o[1412] = "Afterburner";
		o[1413] = "Následné spalování";
		// 1415
		o[1414] = "Download and install the temperature sensor driver for {0}:\n{1}";
		o[1415] = "Stáhněte a nainstalujte si driver pro teplotní senzor pro {0}:\n{1}";
		// 1417
		o[1416] = "Warning";
		o[1417] = "Varování";
		// 1419
		o[1418] = "Profile";
		o[1419] = "Profil";
		// 1425
		o[1424] = "There is no data available for this view";
		o[1425] = "Žádná data k dispozici";
		// 1427
		o[1426] = "Green inventory";
		o[1427] = "Zásoby zelené kávy";
		// 1433
		o[1432] = "Start";
		o[1433] = "Začátek";
		// 1439
		o[1438] = "IMF PLC";
		o[1439] = "IMF PLC";
		// 1443
		o[1442] = "Reset axes";
		o[1443] = "Přenastavit osy";
		// 1445
		o[1444] = "Offset";
		o[1445] = "Kompenzace";
		// 1451
		o[1450] = "MCR Series (data port on control panel)";
		o[1451] = "Série MCR (datový vstup na kontrolním panelu)";
		// 1455
		o[1454] = "The maximum delay to reset the gas setting is 10 minutes (600 seconds)!";
		o[1455] = "Maximální prodlení pro opětovné nastavení plynu je 10 minut (600 sekund)!";
		// 1457
		o[1456] = "X-axis";
		o[1457] = "Osa X";
		// 1459
		o[1458] = "Sorry, could not save roasting data. You may not have write access to the data directory. Please check.";
		o[1459] = "Bohužel se nepodařilo data o pražení uložit. Možná nemáte přístup k zapisování do datového adresáře. Zkontrolujte svá přístupová práva.";
		// 1465
		o[1464] = "End temperature";
		o[1465] = "Koncová teplota";
		// 1471
		o[1470] = "Second crack";
		o[1471] = "Druhý crack";
		// 1473
		o[1472] = "Curve";
		o[1473] = "Křivka";
		// 1477
		o[1476] = "Text comment";
		o[1477] = "Komentář k textu";
		// 1479
		o[1478] = "An instance of this program is already running. Please close that first.";
		o[1479] = "Instance programu již běží. Než budete pokračovat, zavřete ji.";
		// 1481
		o[1480] = "Synchronization pending";
		o[1481] = "Proběhne synchronizace";
		// 1491
		o[1490] = "First crack";
		o[1491] = "První crack";
		// 1499
		o[1498] = "End of roast detected! Do you want to stop roasting?";
		o[1499] = "Detekován konec pražení! Chcete ukončit pražení?";
		// 1505
		o[1504] = "Logout";
		o[1505] = "Odhlásit se";
		// 1507
		o[1506] = "Stop bits";
		o[1507] = "Stop bity";
		// 1511
		o[1510] = "Register burner temp.";
		o[1511] = "Registr teploty hořáku";
		table = o;
	}

	public Object lookup(final String key) {
		int hash_val = key.hashCode() & 0x7fffffff;
		int idx = (hash_val % 757) << 1;
		{
			final Object found = table[idx];
			if (found == null)
				return null;
			if (key.equals(found))
				return table[idx + 1];
		}
		final int r = ((hash_val % 755) + 1) << 1;
		for (;;) {
			idx += r;
			if (idx >= 1514)
				idx -= 1514;
			final Object found = table[idx];
			if (found == null)
				return null;
			if (key.equals(found))
				return table[idx + 1];
		}
	}

	public Enumeration getKeys() {
		return new Enumeration() {
			private int idx = 0;
			{
				while (idx < 1514 && table[idx] == null)
					idx += 2;
			}

			public boolean hasMoreElements() {
				return (idx < 1514);
			}

			public Object nextElement() {
				Object key = table[idx];
				do
					idx += 2;
				while (idx < 1514 && table[idx] == null);
				return key;
			}
		};
	}

	public ResourceBundle getParent() {
		return parent;
	}

	public Object handleGetObject(String key) throws MissingResourceException {
		if (key == null)
			throw new NullPointerException();
		Object value = lookup(key);
		// plural entries yield their singular form
		return value instanceof String[] ? ((String[]) value)[0] : value;
	}

	public static long pluralEval(long n) {

		return ((n == 1 ? 0 : (n >= 2 && n <= 4 ? 1 : 3)));
	}

	public static final String[] get_msgid_plural_table() {
		return MSGID_PLURAL_TABLE.clone();
	}
}
