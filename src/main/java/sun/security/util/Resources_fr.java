/*
 * Supplies French text for the messages of the key and certificate tool, the policy editor, and
 * the login, subject and policy-parsing code, each keyed by the English message it replaces. All
 * entries sit in one static table of key/value pairs. The ListResourceBundle machinery reads that
 * table through getContents and answers lookups by exact key match. Most values are plain strings.
 * Some are MessageFormat patterns whose placeholders the caller fills, and the menu mnemonic
 * entries are Integer character codes rather than text.
 */
package sun.security.util;

import java.util.ListResourceBundle;

public class Resources_fr extends ListResourceBundle {
    /**
     * Each row holds exactly a String key followed by its value. ListResourceBundle throws
     * NullPointerException on a null key or value, and a key that repeats maps to its last row.
     * Values carrying {n} are MessageFormat patterns, so a literal apostrophe there is written ''
     * and a lone one would start a quoted span: "L''alias <{0}> n''existe pas" with "mykey" yields
     * "L'alias <mykey> n'existe pas". Placeholders may be reordered to suit French: the key-pair
     * message puts {1} before {0}, so arguments (1024, "RSA", ...) read "paire de clés RSA (1024
     * bits)".
     */
    private static final Object[][] contents = {
        // shared
        {" ", " "},
        {"  ", "  "},
        {"      ", "      "},
        {", ", ", "},
        {"\n", "\n"},
        {"*******************************************",
                "*******************************************"},
        {"*******************************************\n\n",
                "*******************************************\n\n"},
        {"Unknown", "Inconnu(e)"},

        // keytool
        {"keytool error: ",
            "erreur de l'outil de g\u00e9n\u00e9ration de cl\u00e9s : "},
        {"keytool error (likely untranslated): ",
            "erreur de l'outil de g\u00e9n\u00e9ration de cl\u00e9s " +
            "(probablement non traduite): "},
        {"Illegal option:  ", "Option incorrecte :  "},
        {"Validity must be greater than zero",
            "La validit\u00e9 doit \u00eatre sup\u00e9rieure \u00e0 0"},
        {"provName not a provider", "{0} n''est pas un fournisseur"},
        {"Must not specify both -v and -rfc with 'list' command",
                "La commande 'list' ne peut comporter \u00e0 la fois -v et -rfc"},
        {"Key password must be at least 6 characters",
            "Le mot de passe de cl\u00e9 doit comporter au" +
            " moins 6 caract\u00e8res"},
        {"New password must be at least 6 characters",
            "Le nouveau mot de passe doit comporter " +
            "au moins 6 caract\u00e8res"},
        {"Keystore file exists, but is empty: ",
            "Fichier magasin de cl\u00e9s existant mais " +
            "vide : "},
        {"Keystore file does not exist: ",
            "Fichier magasin de cl\u00e9 inexistant : "},
        {"Must specify destination alias", "Alias de destination obligatoire"},
        {"Must specify alias", "Alias obligatoire"},
        {"Keystore password must be at least 6 characters",
            "Le mot de passe du magasin de cl\u00e9s doit comporter " +
            "au moins 6 caract\u00e8res"},
        {"Enter keystore password:  ",
            "Entrez le mot de passe du magasin de cl\u00e9s :  "},
        {"Keystore password is too short - must be at least 6 characters",
            "Le mot de passe du magasin de cl\u00e9s est trop court -" +
            " il doit comporter au moins 6 caract\u00e8res"},
        {"Too many failures - try later",
            "Nombre d'\u00e9checs excessif - renouvelez l'op\u00e9ration ult\u00e9rieurement"},
        {"Certification request stored in file <filename>",
            "Demande de certification stock\u00e9e dans le fichier <{0}>"},
        {"Submit this to your CA", "Soumettez la demande \u00e0 votre OC"},
        {"Certificate stored in file <filename>",
            "Certificat stock\u00e9 dans le fichier <{0}>"},
        {"Certificate reply was installed in keystore",
            "Le certificat de la r\u00e9ponse est install\u00e9 dans le magasin " +
            "de cl\u00e9s"},
        {"Certificate reply was not installed in keystore",
            "Le certificat de la r\u00e9ponse n'est pas install\u00e9 dans " +
            "le magasin de cl\u00e9s"},
        {"Certificate was added to keystore",
            "Le certificat a \u00e9t\u00e9 ajout\u00e9 au magasin de cl\u00e9s"},
        {"Certificate was not added to keystore",
            "Le certificat n'a pas \u00e9t\u00e9 ajout\u00e9 au magasin " +
            "de cl\u00e9s"},
        {"[Saving ksfname]", "[Sauvegarde de {0} en cours]"},
        {"alias has no public key (certificate)",
            "{0} ne poss\u00e8de pas de cl\u00e9 publique (certificat)"},
        {"Cannot derive signature algorithm",
            "Impossible de d\u00e9river l'algorithme de signature"},
        {"Alias <alias> does not exist",
            "L''alias <{0}> n''existe pas"},
        {"Alias <alias> has no certificate",
            "L''alias <{0}> ne poss\u00e8de pas de certificat"},
        {"Key pair not generated, alias <alias> already exists",
            "La paire de cl\u00e9s n''est pas g\u00e9n\u00e9r\u00e9e car l''alias " +
            "<{0}> existe d\u00e9j\u00e0"},
        {"Cannot derive signature algorithm",
            "Impossible de d\u00e9river l'algorithme de signature"},
        {"Generating keysize bit keyAlgName key pair and self-signed certificate (sigAlgName)\n\tfor: x500Name",
            "G\u00e9n\u00e9ration de la paire de cl\u00e9s {1} ({0} bits) et " +
            "certificat auto-sign\u00e9 ({2})\n\tpour : {3}"},
        {"Enter key password for <alias>",
            "Entrez le mot de passe de cl\u00e9 pour <{0}>"},
        {"\t(RETURN if same as keystore password):  ",
            "\t(appuyez sur ENTREE si identique au " +
            "mot de passe du magasin de cl\u00e9s) :  "},
        {"Key password is too short - must be at least 6 characters",
            "Le mot de passe de cl\u00e9 est trop court - il doit comporter " +
            "au moins 6 caract\u00e8res"},
        {"Too many failures - key not added to keystore",
            "Nombre d'\u00e9checs excessif - cl\u00e9 non ajout\u00e9e au magasin " +
            "de cl\u00e9s"},
        {"Destination alias <dest> already exists",
            "L''alias de destination <{0}> existe d\u00e9j\u00e0"},
        {"Password is too short - must be at least 6 characters",
            "Le mot de passe est trop court - il doit comporter au moins " +
            "6 caract\u00e8res"},
        {"Too many failures. Key entry not cloned",
            "Nombre d'\u00e9checs excessif. L'entr\u00e9e de la cl\u00e9 n'a pas \u00e9t\u00e9 dupliqu\u00e9e"},
        {"key password for <alias>", "mot de passe de cl\u00e9 pour <{0}>"},
        {"Keystore entry for <id.getName()> already exists",
            "L''entr\u00e9e du magasin de cl\u00e9s de <{0}> existe d\u00e9j\u00e0"},
        {"Creating keystore entry for <id.getName()> ...",
            "Cr\u00e9ation d''une entr\u00e9e du magasin de cl\u00e9s pour <{0}> ..."},
        {"No entries from identity database added",
            "Pas d'entr\u00e9e de la base d'identit\u00e9s ajout\u00e9e"},
        {"Alias name: alias", "Nom d''alias : {0}"},
        {"Creation date: keyStore.getCreationDate(alias)",
            "Date de cr\u00e9ation : {0,date}"},
        {"alias, keyStore.getCreationDate(alias), ",
            "{0}, {1,date}, "},
        {"Entry type: keyEntry", "Type d'entr\u00e9e : keyEntry"},
        {"keyEntry,", "keyEntry,"},
        {"Certificate chain length: ",
            "Longueur de la cha\u00eene de certificat : "},
        {"Certificate[(i + 1)]:", "Certificat[{0,number,integer}] :"},
        {"Certificate fingerprint (MD5): ", "Empreinte du certificat (MD5) : "},
        {"Entry type: trustedCertEntry\n", "Type d'entr\u00e9e : " +
                "trustedCertEntry\n"},
        {"trustedCertEntry,", "trustedCertEntry,"},
        {"Keystore type: ", "Type du magasin de cl\u00e9s : "},
        {"Keystore provider: ", "Fournisseur du magasin de cl\u00e9s : "},
        {"Your keystore contains keyStore.size() entry",
            "Votre magasin de cl\u00e9s contient {0,number,integer} entr\u00e9e"},
        {"Your keystore contains keyStore.size() entries",
            "Votre magasin de cl\u00e9s contient {0,number,integer} entr\u00e9es"},
        {"Failed to parse input", "Impossible d'analyser la saisie"},
        {"Empty input", "Saisie vide"},
        {"Not X.509 certificate", "Il ne s'agit pas d'un certificat X.509"},
        {"Cannot derive signature algorithm",
            "Impossible de d\u00e9river l'algorithme de signature"},
        {"alias has no public key",
            "{0} ne poss\u00e8de pas de cl\u00e9 publique"},
        {"alias has no X.509 certificate",
            "{0} ne poss\u00e8de pas de certificat X.509"},
        {"New certificate (self-signed):",
            "Nouveau certificat (auto-sign\u00e9) :"},
        {"Reply has no certificates", "R\u00e9ponse sans certificats"},
        {"Certificate not imported, alias <alias> already exists",
            "Le certificat n''a pas \u00e9t\u00e9 import\u00e9, car l''alias <{0}> " +
            "existe d\u00e9j\u00e0"},
        {"Input not an X.509 certificate",
            "La saisie n'est pas un certificat X.509"},
        {"Certificate already exists in keystore under alias <trustalias>",
            "Le certificate existe d\u00e9j\u00e0 dans le magasin de cl\u00e9s " +
            "sous l''alias <{0}>"},
        {"Do you still want to add it? [no]:  ", "Souhaitez-vous l'ajouter " +
             "malgr\u00e9 tout ? [non] :  "},
        {"Certificate already exists in system-wide CA keystore under alias <trustalias>",
            "Le certificat existe d\u00e9j\u00e0 dans un magasin de " +
            "cl\u00e9s d''un OC d''\u00e9tendue syst\u00e8me sous " +
            "l''alias <{0}>"},
        {"Do you still want to add it to your own keystore? [no]:  ",
            "Souhaitez-vous l'ajouter malgr\u00e9 tout \u00e0 votre magasin " +
            "de cl\u00e9s personnel ? [non] :  "},
        {"Trust this certificate? [no]:  ",
            "Faire confiance \u00e0 ce certificat ? [non] :  "},
        {"YES", "OUI"},
        {"New prompt: ", "Nouveau mot de passe {0} : "},
        {"Passwords must differ", "Les mots de passe doivent \u00eatre diff\u00e9rents"},
        {"Re-enter new prompt: ", "Confirmez la saisie du nouveau " +
            "mot de passe {0} : "},
        {"They don't match; try again",
            "Mots de passe diff\u00e9rents ; renouvelez l'op\u00e9ration"},
        {"Enter prompt alias name:  ", "Entrez le nom d''alias {0} :  "},
        {"Enter alias name:  ", "Entrez un nom d''alias :  "},
        {"\t(RETURN if same as for <otherAlias>)",
            "\t(appuyez sur ENTREE si identique \u00e0 <{0}> :"},
        {"*PATTERN* printX509Cert",
            "Propri\u00e9taire : {0}\n" +
            "Emetteur : {1}\n" +
            "Num\u00e9ro de s\u00e9rie : {2}\n" +
            "Valable du : {3} au : {4}\n" +
            "Empreinte du certificat :\n" +
            "\t MD5 :  {5}\n" +
            "\t SHA1 : {6}"},
        {"What is your first and last name?",
            "Quels sont vos pr\u00e9nom et nom ?"},
        {"What is the name of your organizational unit?",
            "Comme s'appelle votre unit\u00e9 d'organisation ?"},
        {"What is the name of your organization?",
            "Comment s'appelle votre organisation ?"},
        {"What is the name of your City or Locality?",
            "Comment s'appelle votre localit\u00e9 ?"},
        {"What is the name of your State or Province?",
            "Comment s'appelle votre Etat ou votre province ?"},
        {"What is the two-letter country code for this unit?",
            "Quelles sont les deux lettres du code pays pour cette unit\u00e9 ?"},
        {"Is <name> correct?",
            "Le nom {0} est-il correct ? (taper \"oui\" ou \"non\")"},
        {"no", "non"},
        {"yes", "oui"},
        {"y", "o"},
        {"  [defaultValue]:  ", "  [{0}] :  "},
        {"Alias <alias> has no (private) key",
            "L''alias <{0}> n''a pas de cl\u00e9 (priv\u00e9e)"},
        {"Recovered key is not a private key",
            "La cl\u00e9 extraite n'est pas une cl\u00e9 priv\u00e9e"},
        {"*****************  WARNING WARNING WARNING  *****************",
            "*****************  AVERTISSEMENT AVERTISSEMENT  " +
            "*****************"},
        {"* The integrity of the information stored in your keystore  *",
            "* L'int\u00e9grit\u00e9 des informations stock\u00e9es " +
            "dans le magasin de cl\u00e9s  *"},
        {"* has NOT been verified!  In order to verify its integrity, *",
            "* n'a PAS \u00e9t\u00e9 v\u00e9rifi\u00e9e !  Pour la v\u00e9rifier, " +
            "*"},
        {"* you must provide your keystore password.                  *",
            "* fournissez le mot de passe du magasin de cl\u00e9s.                  " +
            "*"},
        {"Certificate reply does not contain public key for <alias>",
            "Le certificat de la r\u00e9ponse ne comporte pas de cl\u00e9 " +
            "publique pour <{0}>"},
        {"Incomplete certificate chain in reply",
            "Cha\u00eene de certificat incompl\u00e8te dans la r\u00e9ponse"},
        {"Certificate chain in reply does not verify: ",
            "La cha\u00eene de certificat figurant dans la r\u00e9ponse ne " +
            "v\u00e9rifie pas : "},
        {"Certificate chain does not verify: ",
            "La cha\u00eene de certificat ne v\u00e9rifie pas : "},
        {"Top-level certificate in reply:\n",
            "Certificat de niveau sup\u00e9rieur dans la r\u00e9ponse :\n"},
        {"... is not trusted. ", "... n'est pas fiable. "},
        {"Install reply anyway? [no]:  ", "Installer la r\u00e9ponse malgr\u00e9 tout ? " +
            "[non] :  "},
        {"NO", "NON"},
        {"Public keys in reply and keystore don't match",
            "Les cl\u00e9s publiques de la r\u00e9ponse et du magasin de cl\u00e9s " +
            "ne co\u00efncident pas"},
        {"Certificate reply and certificate in keystore are identical",
            "Le certificat de la r\u00e9ponse et le certificat du magasin de " +
            "cl\u00e9s sont identiques"},
        {"Failed to establish chain from reply",
        "Impossible d'\u00e9tablir une cha\u00eene \u00e0 partir de la r\u00e9ponse"},
        {"Failed to establish chain from the given certificates",
        "Impossible d'\u00e9tablir une cha\u00eene \u00e0 partir des certificats indiqu\u00e9s"},
        {"n", "n"},
        {"Wrong answer, try again",
            "R\u00e9ponse erron\u00e9e, renouvelez l'op\u00e9ration"},
        {"Cannot perform this command on a RACF keystore",
            "Impossible d'effectuer cette commande sur un magasin de cl\u00e9s RACF"},
        {"Content of pkcs12 file was imported in keystore",
            "Le contenu du fichier pkcs12 a \u00e9t\u00e9 import\u00e9 dans le magasin" +
            " de cl\u00e9s pkcs12"},
        {"Content of pkcs12 file was not imported in keystore",
            "Le contenu du fichier pkcs12 n'a pas \u00e9t\u00e9 import\u00e9 dans le" +
            " magasin de cl\u00e9s"},
        {"File could not verify", "V\u00e9rification impossible par fichier"},
        {"Invalid key password", "Mot de passe de cl\u00e9 non valide"},
        {"Invalid format", "Format non valide"},
        {"Key is of unknown instance", "La cl\u00e9 a pour origine une instance inconnue"},
        {"KeyStore error invalid key type", "Erreur KeyStore - type de cl\u00e9 non valide"},
        {"This operation is not supported by this keystore type", "Cette op\u00e9ration n'est pas prise en charge par ce type de magasin de cl\u00e9s"},
        {"Label: ", "Label : "},
        {"Hardware error from call CSNDKRD ", "Erreur mat\u00e9rielle g\u00e9n\u00e9r\u00e9e par l'appel de CSNDKRD "},
        {"Hardware error from call CSNDRKD or CSNDKRD returnCode returnCode.getValue() reasonCode reasonCode.getValue() no delete was performed.", "Erreur d''origine mat\u00e9rielle sur appel CSNDRKD ou CSNDKRD code retour {0,number,integer} code d''erreur {1,number,integer} aucune suppression n''a \u00e9t\u00e9 effectu\u00e9e."},
        {"CSNDKRD returnCode returnCode.getValue() reasonCode reasonCode.getValue()", "CSNDKRD code retour {0, number, integer} code d''erreur {1, number, integer}"},
        {"Unrecognized store type.", "Type de magasin non reconnu."},
        {"Unrecognized key usage.", "Syntaxe de cl\u00e9 non reconnue."},
        {"Key pair not generated, keyLabel length <keyLabel.length()> must be 64 characters or less.", "Paire de cl\u00e9s non g\u00e9n\u00e9r\u00e9e, keyLabel doit avoir une longueur <{0, number, integer}> de 64 caract\u00e8res au maximum."},
        {"Key pair will be generated with a label of <keyLabel>", "La paire de cl\u00e9 va \u00eatre g\u00e9n\u00e9r\u00e9e avec le label <{0}>"},
        {"Algorithm not recognized", "Algorithme non reconnu"},
        {"Key pair not generated, ", "Paire de cl\u00e9s non g\u00e9n\u00e9r\u00e9e, "},

        // keytool usage
        {"keytool usage:\n", "syntaxe de l'outil de g\u00e9n\u00e9ration de cl\u00e9s :\n"},
        {"hwkeytool usage:\n", "syntaxe de hwkeytool :\n"},
        {"-certreq     [-v] [-alias <alias>] [-sigalg <sigalg>]",
            "-certreq     [-v] [-alias <alias>] [-sigalg <algorithme_signal>]"},
        {"\t     [-file <csr_file>] [-keypass <keypass>]",
            "\t     [-file <fichiers_csr>] [-keypass <mot_de_passe_cl\u00e9>]"},
        {"\t     [-keystore <keystore>] [-storepass <storepass>]",
            "\t     [-keystore <magasin_cl\u00e9s>] [-storepass <mot_de_passe_magasin>]"},
        {"\t     [-storetype <storetype>] [-provider <provider_class_name>] ...",
            "\t     [-storetype <type_magasin>] [-provider <nom_classe_fournisseur>] ..."},

        {"-delete      [-v] -alias <alias>", "-delete      [-v] -alias <alias>"},
        {"\t     [-keystore <keystore>] [-storepass <storepass>]",
            "\t     [-keystore <magasin_cl\u00e9s>] [-storepass <mot_de_passe_magasin>]"},
        {"\t     [-storetype <storetype>] [-provider <provider_class_name>] ...",
            "\t     [-storetype <type_magasin>] [-provider <nom_classe_fournisseur>] ..."},
        {"\t     [-hardwarekey] [-storetype <storetype>]",
            "\t     [-hardwarekey] [-storetype <type_magasin>]"},

        {"-export      [-v] [-rfc] [-alias <alias>] [-file <cert_file>]",
            "-export      [-v] [-rfc] [-alias <alias>] [-file <fichier_cert>]"},
        {"\t     [-keystore <keystore>] [-storepass <storepass>]",
            "\t     [-keystore <magasin_cl\u00e9s>] [-storepass <mot_de_passe_magasin>]"},
        {"\t     [-keystore <keystore>] [-storepass <storepass>] [-pkcs12]",
            "\t     [-keystore <magasin_cl\u00e9s>] [-storepass <mot_de_passe_magasin>] [-pkcs12]"},
        {"\t     [-storetype <storetype>] [-provider <provider_class_name>] ...",
            "\t     [-storetype <type_magasin>] [-provider <nom_classe_fournisseur>] ..."},

        {"-genkey      [-v] [-alias <alias>] [-keyalg <keyalg>]",
            "-genkey      [-v] [-alias <alias>] [-keyalg <algorithme_cl\u00e9>]"},
        {"\t     [-keysize <keysize>] [-sigalg <sigalg>]",
            "\t     [-keysize <taille_cl\u00e9>] [-sigalg <algorithme_signal>]"},
        {"\t     [-dname <dname>] [-validity <valDays>]",
            "\t     [-dname <nom_d>] [-validity <jours_validit\u00e9>]"},
        {"\t     [-keypass <keypass>] [-keystore <keystore>]",
            "\t     [-keypass <mot_de_passe_cl\u00e9>] [-keystore <magasin_cl\u00e9s>]"},
        {"\t     [-storepass <storepass>] [-storetype <storetype>]",
            "\t     [-storepass <mot_de_passe_magasin>] [-storetype <type_magasin>]"},
        {"\t     [-provider <provider_class_name>] ...",
            "\t     [-provider <nom_classe_fournisseur>] ..."},
        {"\t     [-keylabel <keylabel>] [-hardwaretype <hardwaretype>]",
            "\t     [-keylabel <label_cl\u00e9>] [-hardwaretype <type_mat\u00e9riel>]"},
        {"\t     [-hardwareusage <hardwareusage>] [-storepass <storepass>] ",
            "\t     [-hardwareusage <syntaxe_mat\u00e9riel>] [-storepass <mot_de_passe_magasin>] "},

        {"-help", "-help"},

        {"-identitydb  [-v] [-file <idb_file>] [-keystore <keystore>]",
            "-identitydb  [-v] [-file <fichier_bd_identit\u00e9s>] [-keystore <magasin_cl\u00e9s>]"},
        {"\t     [-storepass <storepass>] [-storetype <storetype>]",
            "\t     [-storepass <mot_de_passe_magasin>] [-storetype <type_magasin>]"},
        {"\t     [-provider <provider_class_name>] ...",
            "\t     [-provider <nom_classe_fournisseur>] ..."},

        {"-import      [-v] [-noprompt] [-trustcacerts] [-alias <alias>]",
            "-import      [-v] [-noprompt] [-trustcacerts] [-alias <alias>]"},
        {"\t     [-file <cert_file>] [-keypass <keypass>]",
            "\t     [-file <fichier_cert>] [-keypass <mot_de_passe_cl\u00e9>]"},
        {"\t     [-file <cert_file>] [-keypass <keypass>] [-pkcs12]",
            "\t     [-file <fichier_cert>] [-keypass <mot_de_passe_cl\u00e9>] [-pkcs12]"},
        {"\t     [-keystore <keystore>] [-storepass <storepass>]",
            "\t     [-keystore <magasin_cl\u00e9s>] [-storepass <mot_de_passe_magasin>]"},
        {"\t     [-storetype <storetype>] [-provider <provider_class_name>] ...",
            "\t     [-storetype <type_magasin>] [-provider <nom_classe_fournisseur>] ..."},

        {"-keyclone    [-v] [-alias <alias>] -dest <dest_alias>",
            "-keyclone    [-v] [-alias <alias>] -dest <alias_destination>"},
        {"\t     [-keypass <keypass>] [-new <new_keypass>]",
            "\t     [-keypass <mot_de_passe_cl\u00e9>] [-new <nouveau_mot_de_passe_cl\u00e9>]"},
        {"\t     [-keystore <keystore>] [-storepass <storepass>]",
            "\t     [-keystore <magasin_cl\u00e9s>] [-storepass <mot_de_passe_magasin>]"},
        {"\t     [-storetype <storetype>] [-provider <provider_class_name>] ...",
            "\t     [-storetype <type_magasin>] [-provider <nom_classe_fournisseur>] ..."},

        {"-keypasswd   [-v] [-alias <alias>]",
            "-keypasswd   [-v] [-alias <alias>]"},
        {"\t     [-keypass <old_keypass>] [-new <new_keypass>]",
            "\t     [-keypass <ancien_mot_de_passe_cl\u00e9>] [-new <nouveau_mot_de_passe_cl\u00e9>]"},
        {"\t     [-keystore <keystore>] [-storepass <storepass>]",
            "\t     [-keystore <magasin_cl\u00e9s>] [-storepass <mot_de_passe_magasin>]"},
        {"\t     [-storetype <storetype>] [-provider <provider_class_name>] ...",
            "\t     [-storetype <type_magasin>] [-provider <nom_classe_fournisseur>] ..."},

        {"-list        [-v | -rfc] [-alias <alias>]",
            "-list        [-v | -rfc] [-alias <alias>]"},
        {"\t     [-keystore <keystore>] [-storepass <storepass>]",
            "\t     [-keystore <magasin_cl\u00e9s>] [-storepass <mot_de_passe_magasin>]"},
        {"\t     [-storetype <storetype>] [-provider <provider_class_name>] ...",
            "\t     [-storetype <type_magasin>] [-provider <nom_classe_fournisseur>] ..."},

        {"-printcert   [-v] [-file <cert_file>]",
            "-printcert   [-v] [-file <fichier_cert>]"},
        {"-printcert   [-v] [-file <cert_file>] [-storetype <storetype>]",
            "-printcert   [-v] [-file <fichier_cert>] [-storetype <type_magasin>]"},

        {"-selfcert    [-v] [-alias <alias>] [-sigalg <sigalg>]",
            "-selfcert    [-v] [-alias <alias>] [-sigalg <algorithme_signal>]"},
        {"\t     [-dname <dname>] [-validity <valDays>]",
            "\t     [-dname <nom_d>] [-validity <jours_validit\u00e9>]"},
        {"\t     [-keypass <keypass>] [-keystore <keystore>]",
            "\t     [-keypass <mot_de_passe_cl\u00e9>] [-keystore <magasin_cl\u00e9s>]"},
        {"\t     [-storepass <storepass>] [-storetype <storetype>]",
            "\t     [-storepass <mot_de_passe_magasin>] [-storetype <type_magasin>]"},
        {"\t     [-provider <provider_class_name>] ...",
            "\t     [-provider <nom_classe_fournisseur>] ..."},

        {"-storepasswd [-v] [-new <new_storepass>]",
            "-storepasswd [-v] [-new <nouveau_mot_de_passe_magasin>]"},
        {"\t     [-keystore <keystore>] [-storepass <storepass>]",
            "\t     [-keystore <magasin_cl\u00e9s>] [-storepass <mot_de_passe_magasin>]"},
        {"\t     [-storetype <storetype>] [-provider <provider_class_name>] ...",
            "\t     [-storetype <type_magasin>] [-provider <nom_classe_fournisseur>] ..."},
        {"\t     [-hardwaretype <hardwaretype>] [-hardwareusage <hardwareusage>]", "\t     [-hardwaretype <type_mat\u00e9riel>] [-hardwareusage <syntaxe_mat\u00e9riel>]"},

        {"Warning: A public key for alias 'signers[i]' does not exist.",
            "Avertissement : Aucune cl\u00e9 publique n''existe pour l''alias {0}."},
        {"Warning: Class not found: ",
            "Avertissement : Classe introuvable : "},

        // policytool
        {"Policy File opened successfully",
            "Fichier de r\u00e8gles ouvert avec succ\u00e8s"},
        {"null Keystore name",
            "Le nom du magasin de cl\u00e9s est vide"},
        {"Warning: Unable to open Keystore: ",
            "Avertissement : Impossible d'ouvrir le magasin de cl\u00e9s "},
        {"Illegal option: ", "Option incorrecte : "},
        {"Usage: policytool [options]", "Syntaxe : policytool [options]"},
        {"  [-file < file>]    policy file location",
            "  [-file <fichier>]    emplacement fichier de r\u00e8gles"},
        {"New", "Nouveau"},
        {"Open", "Ouverture"},
        {"Save", "Sauvegarder"},
        {"Save As", "Sauvegarder sous"},
        {"Open Title", "Ouverture"},
        {"Save As Title", "Sauvegarder sous"},
        {"View Warning Log", "Visualisation du journal des avertissements"},
        {"Exit", "Quitter"},
        {"Add Policy Entry", "Ajout d'une entr\u00e9e de r\u00e8gle"},
        {"Edit Policy Entry", "Modification d'une entr\u00e9e de r\u00e8gle"},
        {"Remove Policy Entry", "Retrait d'une entr\u00e9e de r\u00e8gle"},
        {"Change KeyStore", "Modification du magasin de cl\u00e9s"},
        {"Add Public Key Alias", "Ajout d'un alias de cl\u00e9 publique"},
        {"Remove Public Key Alias", "Retrait d'un alias de cl\u00e9 publique"},
        {"File", "Fichier"},
        {"Edit", "Edition"},
        {"Policy File:", "Fichier de r\u00e8gles :"},
        {"Keystore:", "Magasin de cl\u00e9s :"},
        {"Error parsing policy file policyFile. View Warning Log for details.",
            "Erreur d''analyse du fichier de r\u00e8gles {0}. Pour plus de " +
            "d\u00e9tails, reportez-vous au journal des avertissements."},
        {"Could not find Policy File: ", "Fichier de r\u00e8gles introuvable : "},
        {"Policy Tool", "Outil de d\u00e9finition de r\u00e8gles"},
        {"Errors have occurred while opening the policy configuration.  View the Warning Log for more information.",
            "Erreurs lors de l'ouverture de la configuration de la r\u00e8gle.  " +
            "Pour plus de d\u00e9tails, reportez-vous au journal des avertissements."},
        {"Error", "Erreur"},
        {"OK", "OK"},
        {"Status", "Etat"},
        {"Warning", "Avertissement"},
        {"Permission:                                                       ",
            "Permission :                                                       "},
        {"Target Name:                                                    ",
            "Nom de la cible :                                                    "},
        {"library name", "nom de la biblioth\u00e8que"},
        {"package name", "nom du module"},
        {"property name", "nom de la propri\u00e9t\u00e9"},
        {"provider name", "nom du fournisseur"},
        {"Actions:                                                             ",
            "Actions :                                                             "},
        {"OK to overwrite existing file filename?",
            "D''accord pour \u00e9craser le fichier existant {0} ?"},
        {"Cancel", "Annuler"},
        {"CodeBase:", "CodeBase :"},
        {"SignedBy:", "SignedBy :"},
        {"  Add Permission", "  Ajout d'une permission"},
        {"  Edit Permission", "  Modification d'une permission"},
        {"Remove Permission", "Retrait d'une permission"},
        {"Done", "Terminer"},
        {"New KeyStore URL:", "URL du nouveau magasin de cl\u00e9s :"},
        {"New KeyStore Type:", "Type du nouveau magasin de cl\u00e9s :"},
        {"Permissions", "Permissions"},
        {"  Edit Permission:", "  Modification de la permission :"},
        {"  Add New Permission:", "  Ajout de la nouvelle permission :"},
        {"Signed By:", "Sign\u00e9e par :"},
        {"Permission and Target Name must have a value",
            "La permission et le nom de la cible doivent avoir une valeur"},
        {"Remove this Policy Entry?",
            "Supprimer cette entr\u00e9e de r\u00e8gle ?"},
        {"Overwrite File", "Ecrasement du fichier"},
        {"Policy successfully written to filename",
            "R\u00e8gle \u00e9crite dans {0}"},
        {"null filename", "nom de fichier vide"},
        {"filename not found", "{0} introuvable"},
        {"     Save changes?", "     Sauvegarder les modifications ?"},
        {"Yes", "Oui"},
        {"No", "Non"},
        {"Error: Could not open policy file, filename, because of parsing error: pppe.getMessage()",
            "Erreur : Impossible d''ouvrir le fichier de r\u00e8gles, {0}, " +
            "en raison d''une erreur d''analyse : {1}"},
        {"Warning: Could not open policy file, ",
            "Avertissement : Impossible d'ouvrir le fichier des r\u00e8gles, "},
        {"Permission could not be mapped to an appropriate class",
            "La permission ne peut \u00eatre associ\u00e9e \u00e0 une classe inad\u00e9quate"},
        {"Policy Entry", "R\u00e8gle"},
        {"Save Changes", "Sauvegarder les modifications"},
        {"No Policy Entry selected", "Pas de r\u00e8gle s\u00e9lectionn\u00e9e"},
        {"Keystore", "Magasin de cl\u00e9s"},
        {"KeyStore URL must have a valid value",
            "L'URL du magasin de cl\u00e9s doit avoir une valeur valide"},
        {"Invalid value for Actions", "Valeur non valide pour les actions"},
        {"No permission selected", "Aucune permission s\u00e9lectionn\u00e9e"},
        {"Warning: Invalid argument(s) for constructor: ",
            "Avertissement : Argument(s) non valide(s) pour le constructeur : "},
        {"Add Principal", "Ajout de Principal"},
        {"Edit Principal", "Modification de Principal"},
        {"Remove Principal", "Retrait de Principal"},
        {"Principal Type:", "Type de Principal :"},
        {"Principal Name:", "Nom de Principal :"},
        {"Illegal Principal Type", "Type de Principal incorrect"},
        {"No principal selected",
            "Aucun principal s\u00e9lectionn\u00e9"},
        {"Principals:", "Nombre d'\u00e9l\u00e9ments Principal :"},
        {"Principals", "Principal"},
        {"  Add New Principal:", "  Ajout de nouveau Principal :"},
        {"  Edit Principal:", "  Modification du Principal :"},
        {"name", "nom"},
        {"Cannot Specify Principal with a Wildcard Class without a Wildcard Name",
            "Impossible de sp\u00e9cifier Principal avec une classe " +
            "g\u00e9n\u00e9rique sans nom g\u00e9n\u00e9rique"},
        {"Cannot Specify Principal without a Class",
            "Impossible de sp\u00e9cifier Principal sans classe"},
        {"Cannot Specify Principal without a Name",
            "Impossible de sp\u00e9cifier Principal sans nom"},
        {"Warning: Principal name 'pname' specified without a Principal class.",
            "Avertissement : Nom Principal \"{0}\" sp\u00e9cifi\u00e9 sans classe Principal.\n" +
            "\t\"{0}\" sera interpr\u00e9t\u00e9 comme un alias du magasin de cl\u00e9s (key store alias).\n" +
            "\tLa classe Principal finale sera {1} .\n" +
            "\tLe nom Principal final sera d\u00e9termin\u00e9 de la fa\u00e7on suivante :\n\n" +
            "\tSi l''entr\u00e9e dans le magasin de cl\u00e9s identifi\u00e9e par \"{0}\"\n" +
            "\test une cl\u00e9, le nom Principal sera \n" +
            "\tle nom distinctif correspondant du premier\n" +
            "\tcertificat dans la cha\u00eene des certificats.\n\n" +
            "\tSi l''entr\u00e9e dans le magasin de cl\u00e9s identifi\u00e9e par \"{0}\"\n" +
            "\test un certificat de confiance, le\n" +
            "\tnom Principal sera le nom distinctif correspondant\n" +
            "\tdu certificat de cl\u00e9 publique de confiance."},
        {"'pname' will be interpreted as a key store alias. View Warning Log for details.",
            "\"{0}\" sera interpr\u00e9t\u00e9 comme un alias du magasin de cl\u00e9s (key store alias).\n" +
            "\t Pour plus de d\u00e9tails, reportez-vous au journal des avertissements."},
        {"Unable to open Keystore keyStoreName. View the Warning Log for details.",
            "Impossible d''ouvrir le magasin de cl\u00e9s {0}. Pour plus de " +
            "d\u00e9tails, reportez-vous au journal des avertissements."},
        {"\tdue to unexpected exception: ",
            "\tdu(e) \u00e0 un probl\u00e8me inattendu : "},
        {"Warning: Unable to open Keystore, name not defined.",
            "Avertissement : Impossible d'ouvrir le magasin de cl\u00e9s, nom non d\u00e9fini."},
        {"Warning: Unable to retrieve public key from keystore: ",
            "Avertissement : Impossible d'obtenir une cl\u00e9 publique en " +
            "provenance du magasin de cl\u00e9s : "},
        {"Save to filename failed. View Warning Log for details.",
            "L'enregistrement dans le fichier a \u00e9chou\u00e9. Pour plus de " +
            "d\u00e9tails, reportez-vous au journal des avertissements."},
        {"Warning: Save to filename failed due to unexpected exception: ",
            "Avertissement : L'enregitrement dans le fichier a \u00e9chou\u00e9 " +
            "suite \u00e0 une erreur inattendue : "},
        {"Operation failed due to unexpected exception: ",
            "L'op\u00e9ration a \u00e9chou\u00e9 suite \u00e0 une erreur inattendue : "},

        // Support Mnemonics
        {"File Menu Mnemonic", new Integer((int) 'F')},
        {"Edit Menu Mnemonic", new Integer((int) 'E')},
        {"Add Policy Entry Mnemonic", new Integer((int) 'A')},
        {"Edit Policy Entry Mnemonic", new Integer((int) 'D')},
        {"Remove Policy Entry Mnemonic", new Integer((int) 'R')},
        {"Change Keystore Mnemonic", new Integer((int) 'C')},
        {"New Mnemonic", new Integer((int) 'N')},
        {"Open Mnemonic", new Integer((int) 'O')},
        {"Save Mnemonic", new Integer((int) 'S')},
        {"Save As Mnemonic", new Integer((int) 'A')},
        {"View Mnemonic", new Integer((int) 'V')},
        {"Exit Mnemonic", new Integer((int) 'X')},
        {"Add Principal Mnemonic", new Integer((int) 'A')},
        {"Edit Principal Mnemonic", new Integer((int) 'E')},
        {"Remove Principal Mnemonic", new Integer((int) 'R')},
        {"Add Permission Mnemonic", new Integer((int) 'P')},
        {"Edit Permission Mnemonic", new Integer((int) 'I')},
        {"Remove Permission Mnemonic", new Integer((int) 'M')},
        {"Done Mnemonic", new Integer((int) 'D')},
        {"Cancel Mnemonic", new Integer((int) 'C')},

        // dialog ok/cancel/yes/no
        {"Yes Mnemonic", new Integer((int) 'Y')},
        {"No Mnemonic", new Integer((int) 'N')},
        {"OK Mnemonic", new Integer((int) 'O')},

        {"invalid null input(s)", "valeur(s) saisie(s) vide(s)"},
        {"actions can only be 'read'",
            "Les seules actions admises sont 'read'"},
        {"permission name [name] syntax invalid: ",
                "syntaxe du nom de la permission [{0}] non valide : "},
        {"Credential Class not followed by a " +
                "Principal Class and Name",
            "Classe de certificats non suivie d'une classe ou d'un " +
                "nom Principal"},
        {"Principal Class not followed by a " +
                "Principal Name",
            "Classe Principal non suivie par un nom Principal"},
        {"Principal Name must be surrounded by quotes",
            "Le nom Principal doit figurer entre guillemets"},
        {"Principal Name missing end quote",
            "Guillemet de fin manquant pour le nom Principal"},
        {"PrivateCredentialPermission Principal Class can not be a wildcard (*) value if Principal Name is not a wildcard (*) value", "La classe Principal PrivateCredentialPermission ne peut \u00eatre une valeur g\u00e9n\u00e9rique (*) si le nom Principal n'est pas une valeur g\u00e9n\u00e9rique (*)"},
        {"CredOwner:\n\tPrincipal Class = class\n\t" +
                "Principal Name = name",
            "CredOwner :\n\tClasse Principal = {0}\n\t" +
                "Nom Principal = {1}"},

        {"provided null name", "nom vide fourni"},

        {"invalid null AccessControlContext provided",
            "AccessControlContext vide non valide"},
        {"invalid null action provided",
            "action vide non valide"},
        {"invalid null Class provided",
            "classe vide non valide"},

        {"Subject:\n", "Sujet :\n"},
        {"\tPrincipal: ", "\tPrincipal : "},
        {"\tPublic Credential: ", "\tCertificat public : "},
        {"\tPrivate Credentials inaccessible\n",
            "\tCertificats priv\u00e9s inaccessibles\n"},
        {"\tPrivate Credential: ", "\tCertificat priv\u00e9 : "},
        {"\tPrivate Credential inaccessible\n",
        "\tCertificat priv\u00e9 inaccessible\n"},
        {"Subject is read-only", "Le sujet est en lecture seule"},
        {"attempting to add an object which is not an " +
            "instance of java.security.Principal to a Subject's " +
            "Principal Set",
            "tentative d'ajout d'un objet qui n'est pas une instance " +
                "de java.security.Principal \u00e0 un jeu Principal du " +
                "sujet"},
        {"attempting to add an object which is not an " +
            "instance of class",
            "tentative d''ajout d''un objet qui n''est pas une instance " +
                "de {0}"},

        {"LoginModuleControlFlag: ",
                "LoginModuleControlFlag : "},

        {"Invalid null input: name", "Saie vide non valide : nom"},
        {"No LoginModules configured for name",
                "Aucun LoginModule configur\u00e9 pour {0}"},
        {"invalid null Subject provided",
                "Sujet vide non valide"},
        {"invalid null CallbackHandler provided",
                "CallbackHandler vide non valide"},
        {"null subject - logout called before login",
                "sujet vide - d\u00e9connexion appel\u00e9e avant la connexion"},
        {"unable to instantiate LoginModule, module, " +
                "because it does not provide a no-argument constructor",
                "impossible d''instancier LoginModule, {0}, car il ne fournit " +
                    "pas de constructeur sans argument"},
        {"unable to instantiate LoginModule",
                "impossible d'instancier LoginModule"},
        {"unable to find LoginModule class: ",
                "impossible de trouver la classe LoginModule : "},
        {"unable to access LoginModule: ",
                "impossible d'acc\u00e9der \u00e0 LoginModule : "},
        {"Login Failure: all modules ignored",
                "Erreur de connexion : aucun module n'est pris en compte"},

        {"java.security.policy: error parsing policy:\n\tmessage",
            "java.security.policy : erreur d''analyse de {0}:\n\t{1}"},
        {"java.security.policy: error adding Permission, perm:\n\tmessage",
            "java.security.policy : erreur d''ajout de permission, {0}:\n\t{1}"},
        {"java.security.policy: error adding Entry:\n\tmessage",
            "java.security.policy : erreur d''ajout d''entr\u00e9e : \n\t{0}"},
        {"alias name not provided (pe.name)",
            "nom d''alias non fourni ({0})"},
        {"unable to perform substitution on alias, suffix",
            "impossible d''effectuer une substitution sur l''alias, {0}"},
        {"substitution value, prefix, unsupported",
            "valeur de subtitution, {0}, non prise en charge"},

        {"(", "("},
        {")", ")"},
        {"type can't be null","le type ne doit pas \u00eatre vide"},
        {"expected keystore type", "type de magasin de cl\u00e9s obligatoire"},
        {"multiple Codebase expressions", "expressions Codebase multiples"},
        {"multiple SignedBy expressions", "expressions SignedBy multiples"},
        {"SignedBy has empty alias", "SignedBy poss\u00e8de un alias vide"},
        {"can not specify Principal with a wildcard class without a wildcard name", "impossible de sp\u00e9cifier Principal avec une cl\u00e9 g\u00e9n\u00e9rique sans nom g\u00e9n\u00e9rique"},
        {"expected codeBase or SignedBy or Principal",
                "codeBase, SignedBy ou Principal obligatoire"},
        {"expected permission entry", "permission obligatoire"},
        {"number ", "nombre "},
        {"expected [expect], read [end of file]",
                "[{0}] attendu, lecture de [fin de fichier]"},
        {"expected [;], read [end of file]",
                "[;] attendu, lecture de [fin de fichier]"},
        {"line number: msg", "ligne {0} : {1}"},
        {"line number: expected [expect], found [actual]",
                "ligne {0} : [{2}] a \u00e9t\u00e9 trouv\u00e9 alors que [{1}] \u00e9tait requis"},
        {"null principalClass or principalName",
                "principalClass ou principalName vide"},
        {"unable to instantiate Subject-based policy",
                "impossible d'instancier une r\u00e8gle bas\u00e9e sur Subject"}
    };

    /**
     * Returns the contents of this <code>ResourceBundle</code>.
     *
     * @return the contents of this <code>ResourceBundle</code>.
     */
    public Object[][] getContents() {
        // Returns the same static array on every call, with no copy made here, so all instances
        // share one table. The Integer values of the mnemonic rows must be read with getObject,
        // because getString casts the value to String and would throw ClassCastException for them.
        // For example, getObject("File Menu Mnemonic") gives the Integer (int) 'F', which is 70.
        return contents;
    }
}
