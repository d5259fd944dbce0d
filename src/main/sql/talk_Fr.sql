-- The bundled lesson database. Remake src/main/assets/talk_Fr.db from it (see README.md).
-- Each line of text_fr and text_en is "<second>;<Speaker>: <words>": the second at which the
-- line starts in the lesson's audio. item is the lesson's audio number; folder 1 is the other
-- audio directory.
CREATE TABLE lessons (id INTEGER PRIMARY KEY, title_fr TEXT, title_en TEXT, text_fr TEXT, text_en TEXT, folder INTEGER, item INTEGER);
INSERT INTO lessons VALUES (1, 'Les salutations', 'Greetings',
'1;Marie: Bonjour Paul, comment vas-tu ?
4;Paul: Très bien, merci. Et toi ?
7;Marie: Ça va, merci.',
'1;Marie: Hello Paul, how are you?
4;Paul: Very well, thank you. And you?
7;Marie: I am fine, thanks.', 0, 1);
INSERT INTO lessons VALUES (2, 'Au café', 'At the café',
'2;Serveur: Qu''est-ce que vous prenez ?
5;Léa: Un café et un croissant, s''il vous plaît.
9;Serveur: Tout de suite.',
'2;Waiter: What will you have?
5;Léa: A coffee and a croissant, please.
9;Waiter: Right away.', 0, 2);
INSERT INTO lessons VALUES (3, 'Demander son chemin', 'Asking the way',
'1;Tom: Excusez-moi, où est la gare ?
5;Anne: Tout droit, puis à gauche.
8;Tom: Merci beaucoup !
11;Anne: De rien.',
'1;Tom: Excuse me, where is the station?
5;Anne: Straight on, then left.', 0, 3);
INSERT INTO lessons VALUES (4, 'Au marché', 'At the market',
'1;Claire: Je voudrais un kilo de pommes.
4;Vendeur: Voilà. Autre chose ?
7;Claire: Non, c''est tout. Combien ?
10;Vendeur: Trois euros.',
'1;Claire: I would like a kilo of apples.
4;Seller: Here you are. Anything else?
7;Claire: No, that is all. How much?
10;Seller: Three euros.', 0, 4);
INSERT INTO lessons VALUES (5, 'À la gare', 'At the station',
'2;Luc: Un billet pour Lyon, s''il vous plaît.
6;Agent: Aller simple ou aller-retour ?
9;Luc: Aller-retour.',
'2;Luc: A ticket to Lyon, please.
6;Agent: One way or return?
9;Luc: Return.', 0, 5);
INSERT INTO lessons VALUES (6, 'À l''hôtel', 'At the hotel',
'1;Sophie: J''ai réservé une chambre.
4;Réception: À quel nom ?
7;Sophie: Martin.',
'1;Sophie: I have booked a room.
4;Reception: Under what name?
7;Sophie: Martin.', 0, 6);
INSERT INTO lessons VALUES (7, 'Le temps', 'The weather',
'1;Jean: Quel temps fait-il ?
4;Julie: Il pleut, prends un parapluie.',
'1;Jean: What is the weather like?
4;Julie: It is raining, take an umbrella.', 0, 7);
INSERT INTO lessons VALUES (8, 'Chez le médecin', 'At the doctor''s',
'1;Médecin: Qu''est-ce qui ne va pas ?
4;Marc: J''ai mal à la tête.
7;Médecin: Depuis quand ?
9;Marc: Depuis hier.',
'1;Doctor: What is wrong?
4;Marc: I have a headache.
7;Doctor: Since when?
9;Marc: Since yesterday.', 0, 8);
INSERT INTO lessons VALUES (9, 'Au téléphone', 'On the phone',
'1;Nina: Allô, c''est Nina. Je peux parler à Hugo ?
5;Hugo: C''est moi ! Salut Nina.',
'1;Nina: Hello, it is Nina. May I speak to Hugo?
5;Hugo: It is me! Hi Nina.', 0, 9);
INSERT INTO lessons VALUES (10, 'Au restaurant', 'At the restaurant',
'1;Client: L''addition, s''il vous plaît.
4;Serveur: Voici. Vous payez par carte ?
8;Client: Oui, par carte.',
'1;Customer: The bill, please.
4;Waiter: Here it is. Are you paying by card?
8;Customer: Yes, by card.', 0, 10);
INSERT INTO lessons VALUES (11, 'Faire les courses', 'Going shopping',
'2;Emma: Il nous faut du pain et du lait.
5;Louis: Je vais à la boulangerie.
8;Emma: Et moi au supermarché.',
'2;Emma: We need bread and milk.
5;Louis: I am going to the bakery.
8;Emma: And I am going to the supermarket.', 1, 1);
