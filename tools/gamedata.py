#!/usr/bin/env python3
"""Writes the data packs of the MIDlet into src/main/resources (run from anywhere: python3 tools/gamedata.py).

Reusable writers: pack() (the container GfxUtil and InGamePromo read), write(), sheet() (as SpriteSheet.load parses
it), rect_sheet(), text_chunk() (GfxUtil text chunks), layout() (GuiElement.loadGroup rows).
Level data (packs /3, /8../12, level sprite sheets, level texts) comes from tools/levels.py when it exists.
Glyph bitmaps: tools/glyphs.txt, drawn once from a system font by tools/FontDump.java.
"""
import os
import struct

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')


# ---------------------------------------------------------------- containers

def pack(entries):
    """Pack container: u16 N (= entries + 1), u32 offset[N] from the first payload byte, payloads (LE)."""
    entries = [e or b'' for e in entries]
    offsets = [0]
    for e in entries:
        offsets.append(offsets[-1] + len(e))
    return struct.pack('<H%dI' % len(offsets), len(offsets), *offsets) + b''.join(entries)


def write(name, data):
    """Writes resource /name (name without the slash)."""
    os.makedirs(OUT, exist_ok=True)
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def shorts(values):
    return struct.pack('<%dh' % len(values), *values)


def text_chunk(first_id, strings):
    """Text chunk: u16 firstId, u16 count, count x (u16 byteLength, UTF-8 bytes)."""
    out = [struct.pack('<HH', first_id, len(strings))]
    for s in strings:
        b = (s or '').encode('utf-8')
        out.append(struct.pack('<H', len(b)) + b)
    return b''.join(out)


def layout(rows):
    """GUI layout (pack "/6" entry): rows of u8 n, n x i16."""
    return b''.join(struct.pack('<B', len(r)) + shorts(r) for r in rows)


# ---------------------------------------------------------------- sprite sheets

def sheet(cells, frames, anims=(), palettes=None, encoding=0, pixels=None, rects=None):
    """Sprite sheet as SpriteSheet.load parses it.

    cells : ("fill"|"box", w, h, argb), ("arc"|"farc", w, h, argb) circle outline/filled, ("mark", w, h), ("img", w, h)
    frames: lists of parts (cell, dx, dy[, partflags]); frame bounds are computed from the parts
    anims : lists of (frame, duration[, dx, dy, flags])
    palettes: lists of ARGB colours for "img" cells; pixels: bytes per cell (None for primitives)
    rects : optional hit rectangles, one list of (x, y, w, h) per frame (SpriteSheet flag 0x8000)
    """
    nparts = sum(len(f) for f in frames)
    flags = 0x01000000 | 0x10 | 0x400
    if len(cells) > 255:
        flags |= 0x100000
    if len(frames) > 255:
        flags |= 0x200000
    if rects is not None:
        flags |= 0x8000
    out = [struct.pack('<HIH', 0, flags, len(cells))]
    kinds = {'fill': 254, 'box': 255, 'arc': 252, 'farc': 251, 'mark': 253, 'img': 0}
    for c in cells:
        kind = kinds[c[0]]
        out.append(struct.pack('<B', kind))
        if kind in (254, 255, 252, 251):
            out.append(struct.pack('<I', c[3] & 0xffffffff))
        out.append(struct.pack('<HH', c[1], c[2]))
        if kind in (252, 251):
            out.append(struct.pack('<HH', 0, 360))
    out.append(struct.pack('<H', nparts))
    bounds = []
    for f in frames:
        x0 = y0 = 1 << 30
        x1 = y1 = -(1 << 30)
        for p in f:
            cell, dx, dy = p[0], p[1], p[2]
            pf = p[3] if len(p) > 3 else 0
            tile = struct.pack('<H', cell) if flags & 0x100000 else struct.pack('<B', cell & 0xff)
            if not flags & 0x100000:
                pf |= (cell >> 8) << 6
            out.append(tile + struct.pack('<hhB', dx, dy, pf))
            if cells[cell][0] != 'mark':
                x0, y0 = min(x0, dx), min(y0, dy)
                x1, y1 = max(x1, dx + cells[cell][1]), max(y1, dy + cells[cell][2])
        bounds.append((x0, y0, x1 - x0, y1 - y0) if x1 > x0 else (0, 0, 0, 0))
    if rects is not None:
        flat = [r for fr in rects for r in fr]
        out.append(struct.pack('<H', len(flat)) + b''.join(struct.pack('<4h', *r) for r in flat))
    out.append(struct.pack('<H', len(frames)))
    first = 0
    for i, f in enumerate(frames):
        out.append(struct.pack('<BH', len(f), first) + (struct.pack('<B', len(rects[i])) if rects is not None else b''))
        first += len(f)
    for b in bounds:
        out.append(struct.pack('<4h', *b))
    steps = [s for a in anims for s in a]
    wide = any(len(s) > 2 and not (-128 <= s[2] < 128 and -128 <= s[3] < 128) for s in steps)
    if wide:
        flags |= 0x40000
        out[0] = struct.pack('<HIH', 0, flags, len(cells))
    out.append(struct.pack('<H', len(steps)))
    for s in steps:
        dx, dy, fl = (s[2], s[3], s[4]) if len(s) > 2 else (0, 0, 0)
        fr = struct.pack('<H', s[0]) if flags & 0x200000 else struct.pack('<B', s[0])
        out.append(fr + struct.pack('<B', s[1]) + struct.pack('<hh' if wide else '<bb', dx, dy) + struct.pack('<B', fl))
    out.append(struct.pack('<H', len(anims)))
    first = 0
    for a in anims:
        out.append(struct.pack('<BH', len(a), first))
        first += len(a)
    if palettes:
        out.append(struct.pack('<HBB', 0x8888, len(palettes), len(palettes[0]) & 0xff))
        for pal in palettes:
            out.append(struct.pack('<%dI' % len(pal), *pal))
    else:
        out.append(struct.pack('<HBB', 0, 1, 0))
    out.append(struct.pack('<H', encoding))
    for i in range(len(cells)):
        data = pixels[i] if pixels and pixels[i] else b''
        out.append(struct.pack('<H', len(data)) + data)
    return b''.join(out)


def rect_sheet(w, h, frames=1, anims=1, color=0xFF808080, filled=True, dx=None, dy=None):
    """Placeholder sheet: every frame one w x h rectangle at (dx, dy) (default centred); anim i shows frame i % frames."""
    dx = -(w // 2) if dx is None else dx
    dy = -(h // 2) if dy is None else dy
    cells = [('fill' if filled else 'box', w, h, color)]
    return sheet(cells, [[(0, dx, dy)]] * frames, [[(i % frames, 1)] for i in range(anims)])


# ---------------------------------------------------------------- fonts

def read_glyphs():
    """tools/glyphs.txt: 'F size ascent descent' then 'code advance xoff yoff w h hexbits' per character."""
    fonts = []
    with open(os.path.join(HERE, 'glyphs.txt')) as f:
        for line in f:
            p = line.split()
            if p[0] == 'F':
                fonts.append({'ascent': int(p[2]), 'descent': int(p[3]), 'chars': {}})
            else:
                fonts[-1]['chars'][int(p[0])] = [int(v) for v in p[1:6]] + [bytes.fromhex(p[6]) if len(p) > 6 else b'']
    return fonts


def _glyph_chars():
    with open(os.path.join(HERE, 'glyphs.txt')) as f:
        return list(dict.fromkeys(int(line.split()[0]) for line in f if not line.startswith('F')))


CHARS = _glyph_chars() + [0xA0, 8224]   # glyph frames 2.. in this order (ASCII first); 0xA0 and 8224 are spaces
WHITE, BLACK, YELLOW, RED, GREY = 0xFFFFFFFF, 0xFF000000, 0xFFFFE040, 0xFFFF4040, 0xFFA0A0A0
FONT_COLORS = [WHITE, YELLOW, BLACK, RED, GREY]   # palettes 0..4 (layout field 7 / text palette codes)


def font_sheet(font, chars=CHARS, extra=(), colors=FONT_COLORS):
    """Frame 0: metric parts (y of parts 0..2: -ascent, descent, descent + gap); frame 1: unknown-char box;
    frame 2 + k: glyph of chars[k] = advance marker at (advance, 0) then the glyph image; then the extra frames, each a
    list of primitive parts (kind, w, h, argb, x, y)."""
    cells = [('mark', 0, 0), ('box', 8, font['ascent'] - 4, WHITE)]
    pixels = [None, None]
    frames = [[(0, 0, -font['ascent']), (0, 0, font['descent']), (0, 0, font['descent'] + 2)],
              [(0, 10, 0), (1, 1, 4 - font['ascent'])]]
    for c in chars:
        src = 32 if c in (0xA0, 8224) else c
        adv, xo, yo, w, h, bits = font['chars'][src]
        if c == 8224:
            adv = max(2, adv // 2)
        parts = [(0, adv, 0)]
        if w:
            cells.append(('img', w, h))
            pixels.append(bits)
            parts.append((len(cells) - 1, xo, yo))
        frames.append(parts)
    for f in extra:
        frames.append([])
        for kind, w, h, argb, x, y in f:
            cells.append((kind, w, h, argb))
            pixels.append(None)
            frames[-1].append((len(cells) - 1, x, y))
    return sheet(cells, frames, [[(0, 1)]], [[0, c] for c in colors], 0x0200, pixels)


def char_map(chars=CHARS, modulo=101):
    """"/2" entry 0 (shorts): modulo, one (char, glyph) per bucket, then overflow (bucket, n, n x (char, glyph))."""
    buckets = [[] for _ in range(modulo)]
    for k, c in enumerate(chars):
        buckets[c % modulo].append((c, k + 2))
    out = [modulo]
    for b in buckets:
        out += list(b[0]) if b else [-1, 1]
    for i, b in enumerate(buckets):
        if len(b) > 1:
            out += [i, len(b) - 1] + [v for e in b[1:] for v in e]
    return shorts(out)


# ---------------------------------------------------------------- texts (chunk 0 of "/EN")

STAGE, TITLE, OPTIONS, HELP, ABOUT, EXIT, NEWGAME, BACK, YES, NO, OK = 180, 190, 192, 193, 194, 195, 196, 197, 198, 199, 200
SOUND, VIBRATION, MUSIC, ON, OFF, CONTROLS, BUTTONS, GESTURES, RESET, LANGUAGE = range(201, 211)
PAUSED, RESUME, RESTART, MAINMENU, SELECT, SHOP, NEXT, RESULTS = range(211, 219)
R_PERFECT, R_COMBO, R_SCORE, R_BONUS, R_TOTAL, MEDALS, SCORE, BRONZE, SILVER, GOLD, CREDITS = range(219, 230)
EXTRAS, EQUIPPED, HINT, COINS, PAGE, ITEMDESC, LANGNAME, COLON = 230, 231, 235, 244, 250, 260, 280, 242
SKILLS_HINT = HINT + 3

STAGE_NAMES = ['Stage %d' % (i + 1) for i in range(8)]
ITEM_NAMES = ['Skill %d' % (i + 1) for i in range(12)]
LANGS = ['EN', 'FR', 'DE', 'IT', 'ES', 'BR', 'RU', 'AR', 'TR', 'TH', 'VI', 'PL']     # order of Game.languageIds
LANG_NAMES = ['English', 'Français', 'Deutsch', 'Italiano', 'Español', 'Português',
              'Русский', 'Arabic', 'Türkçe', 'Thai', 'Tieng Viet', 'Polski']

TEXTS = {
    28: 'Loading...', 30: 'Quit the game?', 34: 'Not available yet.', 35: 'Open the page with more games?',
    47: 'Play', 50: 'Delete all saved progress?', 53: 'Continue', 57: 'Are you sure?',
    58: 'Quit to the main menu? The progress in this stage is lost.', 61: 'Thank you for playing!',
    62: 'Buy this for %s coins?', 63: 'Start a new game? Your saved progress is lost.',
    99: 'Restart from the last checkpoint?', 142: 'New skill in the shop: %s', 143: 'New skills in the shop, like %s',
    153: 'Stage failed. Try again?', 173: 'Tap to continue',
    TITLE: 'AS2', OPTIONS: 'Options', HELP: 'Help', ABOUT: 'About', EXIT: 'Exit', NEWGAME: 'New game', BACK: 'Back',
    YES: 'Yes', NO: 'No', OK: 'OK', SOUND: 'Sound', VIBRATION: 'Vibration', MUSIC: 'Music', ON: 'On', OFF: 'Off',
    CONTROLS: 'Controls', BUTTONS: 'Buttons', GESTURES: 'Gestures', RESET: 'Reset data', LANGUAGE: 'Language',
    PAUSED: 'Paused', RESUME: 'Resume', RESTART: 'Checkpoint', MAINMENU: 'Main menu', SELECT: 'Select a stage',
    SHOP: 'Shop', NEXT: 'Continue', RESULTS: 'Stage clear!', R_PERFECT: 'Perfect bonus', R_COMBO: 'Combo bonus',
    R_SCORE: 'Stage score', R_BONUS: 'Skill bonus', R_TOTAL: 'Total', MEDALS: 'Medals', SCORE: 'Score',
    BRONZE: 'Bronze', SILVER: 'Silver', GOLD: 'Gold', EXTRAS: 'Extras', EQUIPPED: 'Equipped', COLON: ':',
    HINT: 'Tap an item to see it.', HINT + 1: 'Tap Buy to buy it with coins.', HINT + 2: 'Tap Equip to use it.',
    HINT + 3: 'Your new skill is ready.', HINT + 4: 'Tap Back to play.', HINT + 5: 'Tap the item to equip it.',
    COINS: 'Coins',
    CREDITS: 'AS2\nVersion %s\n\nA MIDP 2.0 game\n\nMade by\nAS2 Developers\n\nCode\nAS2 Developers\n\nGraphics\n'
             'AS2 Developers\n\nSound\nAS2 Developers\n\nTesting\nAS2 Developers\n\nThank you for playing!',
}
TEXTS.update({STAGE + i: s for i, s in enumerate(STAGE_NAMES)})
TEXTS.update({64 + i: s for i, s in enumerate(ITEM_NAMES)})
TEXTS.update({ITEMDESC + i: 'A new skill for the hero. Buy it once, then equip it.' for i in range(12)})
TEXTS.update({LANGNAME + i: s for i, s in enumerate(LANG_NAMES)})
TEXTS_PAGES = [
    'Move: touch the left half of the screen and drag.',
    'Attack: tap the right half of the screen. Swipe there to dash.',
    'Hold on the right half to aim. Tap an enemy to lock on.',
    'Grab enemies and objects, carry them and throw them.',
    'Fighting fills the special meter. Then press the special button.',
    'Collect coins and buy new skills in the shop.',
    'Score high in a stage to win bronze, silver and gold medals.',
    'In Options: sound, music, controls and language.']
TEXTS.update({PAGE + i: s for i, s in enumerate(TEXTS_PAGES)})


# Translations by English text (same keys for every language); strings missing here stay English. The AR, TH and VI
# packs hold the English strings (the fonts have no Arabic, Thai or Vietnamese glyphs).
_KEYS = ['Loading...', 'Quit the game?', 'Not available yet.', 'Open the page with more games?', 'Play',
         'Delete all saved progress?', 'Continue', 'Are you sure?',
         'Quit to the main menu? The progress in this stage is lost.', 'Thank you for playing!', 'Buy this for %s coins?',
         'Start a new game? Your saved progress is lost.', 'Restart from the last checkpoint?',
         'New skill in the shop: %s', 'New skills in the shop, like %s', 'Stage failed. Try again?', 'Tap to continue',
         'Options', 'Help', 'About', 'Exit', 'New game', 'Back', 'Yes', 'No', 'Sound', 'Vibration', 'Music', 'On', 'Off',
         'Controls', 'Buttons', 'Gestures', 'Reset data', 'Language', 'Paused', 'Resume', 'Checkpoint', 'Main menu',
         'Select a stage', 'Shop', 'Stage clear!', 'Perfect bonus', 'Combo bonus', 'Stage score', 'Skill bonus', 'Total',
         'Medals', 'Score', 'Bronze', 'Silver', 'Gold', 'Extras', 'Equipped', 'Coins',
         'Tap an item to see it.', 'Tap Buy to buy it with coins.', 'Tap Equip to use it.', 'Your new skill is ready.',
         'Tap Back to play.', 'A new skill for the hero. Buy it once, then equip it.', 'Stage %d', 'Skill %d',
         'A MIDP 2.0 game', 'Made by', 'Graphics', 'Testing'] + TEXTS_PAGES
_LOCALE = {
    'FR': ['Chargement...', 'Quitter le jeu ?', 'Pas encore disponible.', 'Ouvrir la page des autres jeux ?', 'Jouer',
           'Effacer toute la progression ?', 'Continuer', 'Êtes-vous sûr ?',
           'Revenir au menu principal ? La progression de ce niveau sera perdue.', "Merci d'avoir joué !",
           'Acheter pour %s pièces ?', 'Nouvelle partie ? La progression sauvegardée sera perdue.',
           'Reprendre au dernier point de contrôle ?', 'Nouvelle compétence en boutique : %s',
           'Nouvelles compétences en boutique, comme %s', 'Niveau échoué. Réessayer ?', 'Touchez pour continuer',
           'Options', 'Aide', 'À propos', 'Quitter', 'Nouvelle partie', 'Retour', 'Oui', 'Non', 'Son', 'Vibration',
           'Musique', 'Oui', 'Non', 'Commandes', 'Boutons', 'Gestes', 'Effacer', 'Langue', 'Pause', 'Reprendre',
           'Relancer', 'Menu', 'Choisissez un niveau', 'Boutique', 'Niveau terminé !', 'Bonus parfait', 'Bonus combo',
           'Score du niveau', 'Bonus compétence', 'Total', 'Médailles', 'Score', 'Bronze', 'Argent', 'Or', 'Bonus',
           'Équipé', 'Pièces', 'Touchez un objet pour le voir.', 'Achetez-le avec vos pièces.',
           "Équipez-le pour l'utiliser.", 'Votre nouvelle compétence est prête.', 'Touchez Retour pour jouer.',
           'Une nouvelle compétence pour le héros. Achetez-la une fois, puis équipez-la.', 'Niveau %d', 'Compétence %d',
           'Un jeu MIDP 2.0', 'Créé par', 'Graphismes', 'Tests',
           "Déplacement : touchez la moitié gauche de l'écran et glissez.",
           "Attaque : touchez la moitié droite de l'écran. Glissez-y pour foncer.",
           'Maintenez la moitié droite pour viser. Touchez un ennemi pour le cibler.',
           'Attrapez ennemis et objets, portez-les et lancez-les.',
           'Combattre remplit la jauge spéciale. Appuyez alors sur le bouton spécial.',
           'Ramassez des pièces et achetez de nouvelles compétences en boutique.',
           "Faites un gros score pour gagner les médailles de bronze, d'argent et d'or.",
           'Dans Options : son, musique, commandes et langue.'],
    'DE': ['Lädt...', 'Spiel beenden?', 'Noch nicht verfügbar.', 'Seite mit weiteren Spielen öffnen?', 'Spielen',
           'Gesamten Spielstand löschen?', 'Weiter', 'Bist du sicher?',
           'Zurück zum Hauptmenü? Der Fortschritt in diesem Level geht verloren.', 'Danke fürs Spielen!',
           'Für %s Münzen kaufen?', 'Neues Spiel starten? Der gespeicherte Fortschritt geht verloren.',
           'Vom letzten Kontrollpunkt neu starten?', 'Neue Fähigkeit im Shop: %s', 'Neue Fähigkeiten im Shop, z. B. %s',
           'Level verloren. Noch einmal?', 'Tippen zum Fortfahren', 'Optionen', 'Hilfe', 'Info', 'Beenden',
           'Neues Spiel', 'Zurück', 'Ja', 'Nein', 'Ton', 'Vibration', 'Musik', 'An', 'Aus', 'Steuerung', 'Tasten',
           'Gesten', 'Löschen', 'Sprache', 'Pause', 'Weiter', 'Neustart', 'Menü', 'Level wählen', 'Shop',
           'Level geschafft!', 'Perfekt-Bonus', 'Kombo-Bonus', 'Level-Punkte', 'Fähigkeitsbonus', 'Gesamt', 'Medaillen',
           'Punkte', 'Bronze', 'Silber', 'Gold', 'Extras', 'Ausgerüstet', 'Münzen',
           'Tippe auf einen Gegenstand, um ihn zu sehen.', 'Kaufe ihn mit deinen Münzen.',
           'Rüste ihn aus, um ihn zu benutzen.', 'Deine neue Fähigkeit ist bereit.', 'Tippe auf Zurück, um zu spielen.',
           'Eine neue Fähigkeit für den Helden. Einmal kaufen, dann ausrüsten.', 'Level %d', 'Fähigkeit %d',
           'Ein MIDP-2.0-Spiel', 'Von', 'Grafik', 'Test', 'Bewegen: die linke Bildschirmhälfte berühren und ziehen.',
           'Angriff: auf die rechte Bildschirmhälfte tippen. Dort wischen für einen Sprint.',
           'Rechts gedrückt halten zum Zielen. Einen Gegner antippen, um ihn anzuvisieren.',
           'Gegner und Gegenstände greifen, tragen und werfen.',
           'Kämpfen füllt die Spezialleiste. Dann den Spezialknopf drücken.',
           'Münzen sammeln und im Shop neue Fähigkeiten kaufen.',
           'Viele Punkte in einem Level bringen Bronze-, Silber- und Goldmedaillen.',
           'In den Optionen: Ton, Musik, Steuerung und Sprache.'],
    'ES': ['Cargando...', '¿Salir del juego?', 'Aún no disponible.', '¿Abrir la página con más juegos?', 'Jugar',
           '¿Borrar todo el progreso guardado?', 'Continuar', '¿Estás seguro?',
           '¿Volver al menú principal? Se perderá el progreso de este nivel.', '¡Gracias por jugar!',
           '¿Comprar por %s monedas?', '¿Empezar una partida nueva? Se perderá el progreso guardado.',
           '¿Reiniciar desde el último punto de control?', 'Nueva habilidad en la tienda: %s',
           'Nuevas habilidades en la tienda, como %s', 'Nivel fallido. ¿Reintentar?', 'Toca para continuar', 'Opciones',
           'Ayuda', 'Créditos', 'Salir', 'Nueva partida', 'Volver', 'Sí', 'No', 'Sonido', 'Vibración', 'Música', 'Sí',
           'No', 'Controles', 'Botones', 'Gestos', 'Borrar datos', 'Idioma', 'Pausa', 'Seguir', 'Reiniciar', 'Menú',
           'Elige un nivel', 'Tienda', '¡Nivel superado!', 'Bonus perfecto', 'Bonus combo', 'Puntos del nivel',
           'Bonus habilidad', 'Total', 'Medallas', 'Puntos', 'Bronce', 'Plata', 'Oro', 'Extras', 'Equipado', 'Monedas',
           'Toca un objeto para verlo.', 'Cómpralo con tus monedas.', 'Equípalo para usarlo.',
           'Tu nueva habilidad está lista.', 'Toca Volver para jugar.',
           'Una nueva habilidad para el héroe. Cómprala una vez y luego equípala.', 'Nivel %d', 'Habilidad %d',
           'Un juego MIDP 2.0', 'Creado por', 'Gráficos', 'Pruebas',
           'Mover: toca la mitad izquierda de la pantalla y arrastra.',
           'Atacar: toca la mitad derecha de la pantalla. Desliza ahí para correr.',
           'Mantén pulsada la mitad derecha para apuntar. Toca un enemigo para fijarlo.',
           'Agarra enemigos y objetos, llévalos y lánzalos.',
           'Luchar llena el medidor especial. Entonces pulsa el botón especial.',
           'Recoge monedas y compra nuevas habilidades en la tienda.',
           'Consigue muchos puntos para ganar medallas de bronce, plata y oro.',
           'En Opciones: sonido, música, controles e idioma.'],
    'IT': ['Caricamento...', 'Uscire dal gioco?', 'Non ancora disponibile.', 'Aprire la pagina con altri giochi?',
           'Gioca', 'Cancellare tutti i progressi salvati?', 'Continua', 'Sei sicuro?',
           'Tornare al menu principale? I progressi di questo livello andranno persi.', 'Grazie per aver giocato!',
           'Comprare per %s monete?', 'Iniziare una nuova partita? I progressi salvati andranno persi.',
           "Ricominciare dall'ultimo checkpoint?", 'Nuova abilità nel negozio: %s',
           'Nuove abilità nel negozio, come %s', 'Livello fallito. Riprovare?', 'Tocca per continuare', 'Opzioni',
           'Aiuto', 'Info', 'Esci', 'Nuova partita', 'Indietro', 'Sì', 'No', 'Audio', 'Vibrazione', 'Musica', 'Sì',
           'No', 'Comandi', 'Pulsanti', 'Gesti', 'Cancella dati', 'Lingua', 'Pausa', 'Riprendi', 'Checkpoint', 'Menu',
           'Scegli un livello', 'Negozio', 'Livello superato!', 'Bonus perfetto', 'Bonus combo', 'Punti livello',
           'Bonus abilità', 'Totale', 'Medaglie', 'Punti', 'Bronzo', 'Argento', 'Oro', 'Extra', 'Equipaggiato',
           'Monete', 'Tocca un oggetto per vederlo.', 'Compralo con le tue monete.', 'Equipaggialo per usarlo.',
           'La tua nuova abilità è pronta.', 'Tocca Indietro per giocare.',
           "Una nuova abilità per l'eroe. Comprala una volta, poi equipaggiala.", 'Livello %d', 'Abilità %d',
           'Un gioco MIDP 2.0', 'Realizzato da', 'Grafica', 'Test',
           'Muoviti: tocca la metà sinistra dello schermo e trascina.',
           'Attacca: tocca la metà destra dello schermo. Scorri lì per scattare.',
           'Tieni premuto sulla metà destra per mirare. Tocca un nemico per agganciarlo.',
           'Afferra nemici e oggetti, trasportali e lanciali.',
           'Combattere riempie la barra speciale. Poi premi il pulsante speciale.',
           'Raccogli monete e compra nuove abilità nel negozio.',
           'Fai molti punti in un livello per vincere medaglie di bronzo, argento e oro.',
           'In Opzioni: audio, musica, comandi e lingua.'],
    'BR': ['Carregando...', 'Sair do jogo?', 'Ainda não disponível.', 'Abrir a página com mais jogos?', 'Jogar',
           'Apagar todo o progresso salvo?', 'Continuar', 'Tem certeza?',
           'Voltar ao menu principal? O progresso desta fase será perdido.', 'Obrigado por jogar!',
           'Comprar por %s moedas?', 'Começar um novo jogo? O progresso salvo será perdido.',
           'Recomeçar do último checkpoint?', 'Nova habilidade na loja: %s', 'Novas habilidades na loja, como %s',
           'Fase perdida. Tentar de novo?', 'Toque para continuar', 'Opções', 'Ajuda', 'Sobre', 'Sair', 'Novo jogo',
           'Voltar', 'Sim', 'Não', 'Som', 'Vibração', 'Música', 'Sim', 'Não', 'Controles', 'Botões', 'Gestos',
           'Apagar dados', 'Idioma', 'Pausa', 'Continuar', 'Recomeçar', 'Menu', 'Escolha uma fase', 'Loja',
           'Fase concluída!', 'Bônus perfeito', 'Bônus de combo', 'Pontos da fase', 'Bônus de habilidade', 'Total',
           'Medalhas', 'Pontos', 'Bronze', 'Prata', 'Ouro', 'Extras', 'Equipado', 'Moedas',
           'Toque em um item para vê-lo.', 'Compre-o com suas moedas.', 'Equipe-o para usá-lo.',
           'Sua nova habilidade está pronta.', 'Toque em Voltar para jogar.',
           'Uma nova habilidade para o herói. Compre uma vez e depois equipe.', 'Fase %d', 'Habilidade %d',
           'Um jogo MIDP 2.0', 'Feito por', 'Gráficos', 'Testes', 'Mover: toque na metade esquerda da tela e arraste.',
           'Atacar: toque na metade direita da tela. Deslize ali para correr.',
           'Segure na metade direita para mirar. Toque em um inimigo para travar a mira.',
           'Agarre inimigos e objetos, carregue-os e arremesse-os.',
           'Lutar enche a barra especial. Então aperte o botão especial.',
           'Colete moedas e compre novas habilidades na loja.',
           'Faça muitos pontos em uma fase para ganhar medalhas de bronze, prata e ouro.',
           'Em Opções: som, música, controles e idioma.'],
    'RU': ['Загрузка...', 'Выйти из игры?', 'Пока недоступно.', 'Открыть страницу с другими играми?', 'Играть',
           'Удалить весь сохранённый прогресс?', 'Продолжить', 'Вы уверены?',
           'Выйти в главное меню? Прогресс этого уровня будет потерян.', 'Спасибо за игру!', 'Купить за %s монет?',
           'Начать новую игру? Сохранённый прогресс будет потерян.', 'Начать с последней контрольной точки?',
           'Новый навык в магазине: %s', 'Новые навыки в магазине, например %s', 'Уровень провален. Ещё раз?',
           'Коснитесь, чтобы продолжить', 'Настройки', 'Помощь', 'Об игре', 'Выход', 'Новая игра', 'Назад', 'Да', 'Нет',
           'Звук', 'Вибрация', 'Музыка', 'Вкл', 'Выкл', 'Управление', 'Кнопки', 'Жесты', 'Сброс', 'Язык', 'Пауза',
           'Продолжить', 'Рестарт', 'Меню', 'Выберите уровень', 'Магазин', 'Уровень пройден!', 'Бонус за идеал',
           'Бонус за комбо', 'Очки уровня', 'Бонус навыков', 'Итого', 'Медали', 'Очки', 'Бронза', 'Серебро', 'Золото',
           'Дополнительно', 'Надето', 'Монеты', 'Коснитесь предмета, чтобы увидеть его.', 'Купите его за монеты.',
           'Наденьте его, чтобы использовать.', 'Ваш новый навык готов.', 'Коснитесь «Назад», чтобы играть.',
           'Новый навык для героя. Купите его один раз, затем наденьте.', 'Уровень %d', 'Навык %d', 'Игра для MIDP 2.0',
           'Авторы', 'Графика', 'Тестирование', 'Движение: коснитесь левой половины экрана и ведите пальцем.',
           'Атака: коснитесь правой половины экрана. Проведите там для рывка.',
           'Удерживайте правую половину, чтобы прицелиться. Коснитесь врага, чтобы выбрать цель.',
           'Хватайте врагов и предметы, носите и бросайте их.',
           'Бой заполняет особую шкалу. Затем нажмите особую кнопку.',
           'Собирайте монеты и покупайте новые навыки в магазине.',
           'Набирайте много очков, чтобы получить бронзовую, серебряную и золотую медали.',
           'В настройках: звук, музыка, управление и язык.'],
    'PL': ['Wczytywanie...', 'Wyjść z gry?', 'Jeszcze niedostępne.', 'Otworzyć stronę z innymi grami?', 'Graj',
           'Usunąć cały zapisany postęp?', 'Kontynuuj', 'Na pewno?',
           'Wrócić do menu głównego? Postęp w tym etapie zostanie utracony.', 'Dziękujemy za grę!',
           'Kupić za %s monet?', 'Zacząć nową grę? Zapisany postęp zostanie utracony.',
           'Zacząć od ostatniego punktu kontrolnego?', 'Nowa umiejętność w sklepie: %s',
           'Nowe umiejętności w sklepie, np. %s', 'Etap nieudany. Spróbować ponownie?', 'Dotknij, aby kontynuować',
           'Opcje', 'Pomoc', 'O grze', 'Wyjście', 'Nowa gra', 'Wstecz', 'Tak', 'Nie', 'Dźwięk', 'Wibracje', 'Muzyka',
           'Wł.', 'Wył.', 'Sterowanie', 'Przyciski', 'Gesty', 'Resetuj', 'Język', 'Pauza', 'Wznów', 'Od nowa', 'Menu',
           'Wybierz etap', 'Sklep', 'Etap ukończony!', 'Bonus za ideał', 'Bonus za combo', 'Punkty etapu',
           'Bonus umiejętności', 'Razem', 'Medale', 'Punkty', 'Brąz', 'Srebro', 'Złoto', 'Dodatki', 'Wybrane', 'Monety',
           'Dotknij przedmiotu, aby go zobaczyć.', 'Kup go za monety.', 'Wybierz go, aby go używać.',
           'Twoja nowa umiejętność jest gotowa.', 'Dotknij Wstecz, aby grać.',
           'Nowa umiejętność dla bohatera. Kup ją raz, a potem wybierz.', 'Etap %d', 'Umiejętność %d', 'Gra MIDP 2.0',
           'Autorzy', 'Grafika', 'Testy', 'Ruch: dotknij lewej połowy ekranu i przeciągnij.',
           'Atak: dotknij prawej połowy ekranu. Przesuń tam palcem, aby wykonać zryw.',
           'Przytrzymaj prawą połowę, aby celować. Dotknij wroga, aby go namierzyć.',
           'Chwytaj wrogów i przedmioty, noś je i rzucaj.',
           'Walka napełnia pasek specjalny. Wtedy naciśnij przycisk specjalny.',
           'Zbieraj monety i kupuj nowe umiejętności w sklepie.',
           'Zdobądź dużo punktów, aby wygrać brązowy, srebrny i złoty medal.',
           'W opcjach: dźwięk, muzyka, sterowanie i język.'],
    'TR': ['Yükleniyor...', 'Oyundan çıkılsın mı?', 'Henüz mevcut değil.', 'Diğer oyunların sayfası açılsın mı?',
           'Oyna', 'Kayıtlı tüm ilerleme silinsin mi?', 'Devam', 'Emin misiniz?',
           'Ana menüye dönülsün mü? Bu bölümdeki ilerleme kaybolacak.', 'Oynadığınız için teşekkürler!',
           'Bu, %s jetona satın alınsın mı?', 'Yeni oyun başlatılsın mı? Kayıtlı ilerleme kaybolacak.',
           'Son kontrol noktasından başlansın mı?', 'Mağazada yeni beceri: %s', 'Mağazada yeni beceriler, örneğin %s',
           'Bölüm başarısız. Tekrar denensin mi?', 'Devam etmek için dokunun', 'Seçenekler', 'Yardım', 'Hakkında',
           'Çıkış', 'Yeni oyun', 'Geri', 'Evet', 'Hayır', 'Ses', 'Titreşim', 'Müzik', 'Açık', 'Kapalı', 'Kontroller',
           'Düğmeler', 'Hareketler', 'Sıfırla', 'Dil', 'Duraklatıldı', 'Devam', 'Yeniden', 'Menü', 'Bölüm seçin',
           'Mağaza', 'Bölüm tamam!', 'Kusursuz bonusu', 'Kombo bonusu', 'Bölüm puanı', 'Beceri bonusu', 'Toplam',
           'Madalyalar', 'Puan', 'Bronz', 'Gümüş', 'Altın', 'Ekstralar', 'Kuşanıldı', 'Jetonlar',
           'Görmek için bir eşyaya dokunun.', 'Jetonlarla satın alın.', 'Kullanmak için kuşanın.',
           'Yeni beceriniz hazır.', "Oynamak için Geri'ye dokunun.",
           'Kahraman için yeni bir beceri. Bir kez satın alın, sonra kuşanın.', 'Bölüm %d', 'Beceri %d',
           'Bir MIDP 2.0 oyunu', 'Yapımcılar', 'Grafik', 'Test', 'Hareket: ekranın sol yarısına dokunup sürükleyin.',
           'Saldırı: ekranın sağ yarısına dokunun. Atılmak için orada kaydırın.',
           'Nişan almak için sağ yarıyı basılı tutun. Hedeflemek için bir düşmana dokunun.',
           'Düşmanları ve nesneleri yakalayın, taşıyın ve fırlatın.',
           'Dövüşmek özel göstergeyi doldurur. Sonra özel düğmeye basın.',
           'Jeton toplayın ve mağazadan yeni beceriler satın alın.',
           'Bir bölümde çok puan toplayarak bronz, gümüş ve altın madalya kazanın.',
           'Seçeneklerde: ses, müzik, kontroller ve dil.'],
}


def translate(text, lang):
    tr = dict(zip(_KEYS, _LOCALE.get(lang, _KEYS)))
    for pattern in ('Stage %d', 'Skill %d'):
        head = pattern[:-2]
        if text.startswith(head) and text[len(head):].isdigit():
            return tr[pattern] % int(text[len(head):])
    if '\n' in text:
        return '\n'.join(tr.get(line, line) for line in text.split('\n'))
    return tr.get(text, text)


def text_pack(level_texts, lang='EN'):
    """Chunk 0 = TEXTS (ids 0..max) in lang; chunk level+1 = level_texts[level+1] ({id: str}, ids 1000*(level+1)+k)."""
    chunks = [text_chunk(0, [translate(TEXTS.get(i, ''), lang) for i in range(max(TEXTS) + 1)])]
    for c in range(1, 14):
        t = level_texts.get(c) or {1000 * c: 'Level %d' % c}
        first = min(t)
        chunks.append(text_chunk(first, [t.get(i, '') for i in range(first, max(t) + 1)]))
    return pack(chunks)


# ---------------------------------------------------------------- GUI sheets (placeholders: rectangles, circles, words)

def _scale_bits(bits, w, h, k):
    """1-bit cell (row-major, packed across rows) enlarged k times."""
    src = [bits[i >> 3] >> (7 - (i & 7)) & 1 for i in range(w * h)]
    out = [src[(y // k) * w + x // k] for y in range(h * k) for x in range(w * k)]
    out += [0] * (-len(out) % 8)
    return bytes(sum(out[i + j] << (7 - j) for j in range(8)) for i in range(0, len(out), 8))


class Catalogue:
    """Builds a sheet whose frame k and animation k show the same picture (k = catalogue index)."""

    def __init__(self, font=None):
        self.cells, self.pixels, self.frames, self.anims, self.font = [], [], {}, {}, font

    def cell(self, c, bits=None):
        if c not in self.cells or bits is not None:
            self.cells.append(c)
            self.pixels.append(bits)
        return self.cells.index(c) if bits is None else len(self.cells) - 1

    def rect(self, w, h, fill=None, line=WHITE, x=0, y=0):
        parts = []
        if fill is not None:
            parts.append((self.cell(('fill', w, h, fill)), x, y))
        if line is not None:
            parts.append((self.cell(('box', w, h, line)), x, y))
        return parts

    def circle(self, d, fill=None, line=WHITE, x=0, y=0):
        parts = []
        if fill is not None:
            parts.append((self.cell(('farc', d, d, fill)), x, y))
        if line is not None:
            parts.append((self.cell(('arc', d, d, line)), x, y))
        return parts

    def word(self, text, cx, cy, font=None, scale=1):
        """Glyph images of text centred on (cx, cy), drawn with palette 0 (white), optionally scaled up."""
        f = font or self.font
        width = scale * sum(f['chars'][ord(ch)][0] for ch in text)
        x, base, parts = cx - width // 2, cy + scale * (f['ascent'] - f['descent']) // 2, []
        for ch in text:
            adv, xo, yo, w, h, bits = [v * scale for v in f['chars'][ord(ch)][:5]] + [f['chars'][ord(ch)][5]]
            if scale > 1 and w:
                bits = _scale_bits(bits, w // scale, h // scale, scale)
            if w:
                key = ('img', w, h)
                found = [i for i, c in enumerate(self.cells) if c == key and self.pixels[i] == bits]
                parts.append((found[0] if found else self.cell(key, bits), x + xo, base + yo))
            x += adv
        return parts

    def add(self, k, parts, anim=None):
        self.frames[k] = parts
        if anim is not None:
            self.anims[k] = anim

    def build(self, count=None, palettes=1):
        count = count or max(self.frames) + 1
        blank = [(self.cell(('mark', 0, 0)), 0, 0)]
        frames = [self.frames.get(k, blank) for k in range(count)]
        anims = [self.anims.get(k, [(k, 2)]) for k in range(count)]
        has_img = any(c[0] == 'img' for c in self.cells)
        return sheet(self.cells, frames, anims, [[0, WHITE]] * palettes if has_img else None,
                     0x0200 if has_img else 0, self.pixels)


BG, PANEL, BTN, BTN_ON, DIM = 0xFF101830, 0xFF203858, 0xFF3050A0, 0xFF5878D8, 0xFF505058
ITEM_COLORS = [0xFFC04040, 0xFF40A040, 0xFF4060C0]   # by shop section (Monster.skillCosts[i][1])
SKILL_SECTION = [0, 0, 0, 1, 2, 1, 1, 0, 1, 2, 0, 2]


def gui_sheet(font, big=None):
    """"/4" sheet 9: every GUI frame/animation named by the layouts and the GuiElement code."""
    c = Catalogue(font)
    for k, col in enumerate([0xFFFFD700, 0xFFCD7F32, 0xFFC0C0C0]):     # medals: 0 gold, 1 bronze, 2 silver
        c.add(k, c.circle(36, col))
    for k in range(5, 13):                                             # stage buttons (unlock anim = level + 5)
        c.add(k, c.rect(150, 100, BTN) + c.word(str(k - 4), 75, 50))
    for k, col in zip((13, 14, 15), (RED, 0xFFA040C0, 0xFFFF9020)):    # boss icons
        c.add(k, c.circle(36, col))
    c.add(17, c.rect(64, 64, 0xFFA03090) + c.word('?', 32, 32))        # extra screen button
    c.add(18, c.rect(64, 64, 0xFF309040) + c.word('+', 32, 32))        # more games button
    c.add(20, c.rect(800, 480, BG, None))
    c.add(21, c.rect(560, 300, PANEL))
    c.add(22, c.rect(240, 60, BTN))
    c.add(23, c.rect(240, 60, BTN_ON))
    for i in range(12):                    # items: 24+i equipped, 64+i normal, 170+2i / 171+2i shop not owned / owned
        col = ITEM_COLORS[SKILL_SECTION[i]]
        c.add(24 + i, c.rect(100, 100, col, YELLOW) + c.rect(96, 96, None, YELLOW, 2, 2) + c.word(str(i + 1), 50, 50))
        c.add(64 + i, c.rect(100, 100, col) + c.word(str(i + 1), 50, 50))
        c.add(170 + 2 * i, c.rect(100, 100, DIM, col) + c.word(str(i + 1), 50, 50))     # shop: not owned
        c.add(171 + 2 * i, c.frames[64 + i])                                          # shop: owned
    c.add(36, c.rect(64, 64, BTN))
    c.add(37, c.rect(80, 40, DIM) + c.rect(36, 36, GREY, None, 2, 2))   # switch off
    c.add(38, c.rect(80, 40, 0xFF30A040) + c.rect(36, 36, WHITE, None, 42, 2))   # switch on
    c.add(39, c.rect(80, 40, BTN_ON))                                  # switch pressed (its display follows field 8)
    for d in range(10):                                                # timer digits
        c.add(40 + d, c.word(str(d), 10, 15))
    c.add(50, c.rect(110, 36, 0xFF000000))
    c.add(51, c.rect(300, 20, None))
    c.add(52, c.rect(300, 20, 0xFF30C040, None))
    c.add(53, c.rect(300, 20, RED, None))
    c.add(54, c.rect(300, 20, 0xFF4080FF, None))
    c.add(55, c.rect(4, 20, WHITE, None))
    c.add(56, c.rect(24, 120, YELLOW, None))
    c.add(57, c.rect(24, 120, 0xFFFF8000, None))
    c.add(58, c.rect(24, 120, None))
    c.add(60, c.rect(300, 16, None))
    c.add(61, c.rect(300, 16, RED, None))
    c.add(62, c.circle(30, 0xFFFFD700), [(62, 8)])
    c.add(63, c.circle(30, WHITE))
    c.add(76, c.rect(200, 50, DIM))                                    # shop tab, 77 selected
    c.add(77, c.rect(200, 50, BTN_ON, YELLOW))
    for k in range(5):                                                 # shop section header, base + state
        c.add(78 + k, c.rect(500, 36, [PANEL, 0xFF306030, 0xFF603030, 0xFF306060, 0xFF606030][k]))
    c.add(83, c.rect(110, 110, None, YELLOW, -5, -5))
    c.add(84, c.rect(280, 56, PANEL))                                   # shop tutorial hint banners (bottom, middle)
    c.add(85, c.rect(500, 80, PANEL))
    c.add(86, c.rect(100, 30, 0xFF000000))
    c.add(87, c.rect(100, 50, BTN) + c.word('Buy', 50, 25))
    c.add(88, c.rect(100, 50, BTN) + c.word('Equip', 50, 25))
    c.add(89, c.rect(30, 30, YELLOW, None))
    c.add(90, c.rect(30, 30, GREY))
    c.add(92, c.rect(700, 380, PANEL))
    c.add(95, c.circle(36, WHITE), [(95, 8)])
    c.add(96, c.rect(160, 2, GREY, None))
    c.add(97, c.circle(20, 0xFF60FF60), [(97, 6)])
    c.add(98, c.rect(400, 16, None))
    c.add(100, c.rect(180, 50, BTN))
    c.add(101, c.rect(180, 50, BTN_ON))
    c.add(102, c.rect(180, 50, BTN_ON, YELLOW))
    c.add(103, c.rect(240, 60, BTN))
    c.add(104, c.rect(240, 60, BTN_ON))
    c.add(105, c.rect(240, 60, DIM, GREY))
    c.add(106, c.rect(64, 64, BTN) + c.word('>', 32, 32))
    c.add(107, c.rect(64, 64, BTN) + c.word('<', 32, 32))
    c.add(108, c.rect(64, 64, BTN) + c.word('II', 32, 32))
    for k, col in zip((109, 110, 111, 112), (0xFF40C0C0, 0xFF4040C0, 0xFFC0C040, 0xFFC04040)):
        c.add(k, c.circle(50, col))
    c.add(113, c.rect(120, 50, BTN) + c.word('Skip', 60, 25))
    c.add(114, c.circle(90, YELLOW, None))                             # HUD special: glow, idle, outline, cue
    c.add(115, c.circle(80, DIM))
    c.add(117, c.circle(80, None, YELLOW))
    c.add(118, c.circle(80, 0xFFFF9020), [(118, 4), (114, 4)])
    c.add(119, c.rect(20, 20, YELLOW, None))
    c.add(120, c.rect(500, 30, None))
    c.add(121, c.rect(500, 30, 0xFF30C040, None))
    c.add(122, c.rect(120, 40, BTN) + c.word('Privacy', 60, 20))
    c.add(123, c.rect(120, 40, BTN) + c.word('Terms', 60, 20))
    c.add(124, c.rect(400, 200, PANEL) + c.word('AS2', 200, 100, big, 3))           # logo (title, splash)
    c.add(125, c.rect(50, 50, BTN) + c.word('X', 25, 25))
    c.add(135, c.rect(64, 64, BTN) + c.word('i', 32, 32))                 # credits link (medal screen)
    c.add(131, c.rect(560, 150, PANEL, WHITE, -280, 0))                  # panel centred on its x (level select)
    for i in range(12):                                                # HUD idle item icon (27: 200 + equippedSkill)
        c.add(200 + i, c.circle(80, ITEM_COLORS[SKILL_SECTION[i]]) + c.word(str(i + 1), 40, 40))
    c.add(133, c.rect(170, 34, 0xFF182848) + c.circle(26, 0xFFFFD700, None, 6, 4))     # HUD coins backing
    c.add(134, c.rect(230, 40, 0xFF182848) + c.circle(30, WHITE, None, 6, 5))          # HUD score backing
    c.add(132, c.rect(100, 50, BTN) + c.word("OK", 50, 25))
    c.add(126, c.rect(200, 60, BTN))                                   # narrow button, pressed, then
    c.add(127, c.rect(200, 60, BTN_ON))                                # 128..130 normal/pressed/disabled
    c.add(128, c.rect(200, 60, BTN))
    c.add(129, c.rect(200, 60, BTN_ON))
    c.add(130, c.rect(200, 60, DIM, GREY))
    for k in range(140, 164):                                          # special button, 2 per equipped item
        c.add(k, c.circle(80, 0xFFFF9020) + c.word('SP', 40, 40))
    for s, name in enumerate(('Attacks', 'Moves', 'Items')):           # shop tabs (section s: 164 + 2s, selected + 1)
        c.add(164 + 2 * s, c.rect(200, 50, DIM) + c.word(name, 100, 25))
        c.add(165 + 2 * s, c.rect(200, 50, BTN_ON, YELLOW) + c.word(name, 100, 25))
    return c.build(palettes=3)


def panel_sheet():
    """"/4" sheet 8: popup panels; frame 0 the failure/promo look, 1 the normal panel, 2 the language panel."""
    c = Catalogue()
    c.add(0, c.rect(560, 300, 0xFF582020))
    c.add(1, c.rect(560, 300, PANEL))
    c.add(2, c.rect(620, 400, PANEL))
    return c.build()


def message_sheet():
    """"/4" sheet 14 (BattleScreen): frame 0 panel, anim 0 = frames 1..6 (intro), frames 7..15 icons."""
    c = Catalogue()
    c.add(0, c.rect(800, 150, 0xFF182848))
    for k in range(1, 7):
        c.add(k, c.rect(100 * k, 80, 0xFF182848, WHITE, -50 * k, -40))
    for k in range(7, 16):
        c.add(k, c.rect(100, 100, [RED, 0xFF40A040, 0xFF4060C0, YELLOW, GREY][k % 5]))
    c.add(0, c.frames[0], [(k, 2) for k in range(1, 7)])
    return c.build()


def touch_sheet():
    """"/4" sheet 15: anim 12 stick ring, 13 knob, 56/57 59/60 62/63 66/67 buttons (normal/pressed), 58/61/64/68 the
    same buttons highlighted, 14/15/76 mode icons, 17..23/79/82/83 mode cues, 73 message cue (BattleScreen).
    Frames are centred on the point the game draws them at."""
    c = Catalogue()
    c.add(12, c.circle(150, None, WHITE, -75, -75))
    c.add(13, c.circle(60, GREY, WHITE, -30, -30))
    for k, d, col in ((56, 110, 0xFF406080), (59, 110, 0xFF804040), (62, 90, 0xFF408040), (66, 110, 0xFF806020)):
        c.add(k, c.circle(d, col, WHITE, -d // 2, -d // 2))
        c.add(k + 1, c.circle(d, 0xFFA0A0A0, WHITE, -d // 2, -d // 2))
    for k, n in ((58, 56), (61, 59), (64, 62), (68, 66)):                # highlighted button: blinks
        c.add(k, [], [(n, 6), (n + 1, 6)])
    for k in (14, 15, 76):                                             # mode icons (Monster modeIconId)
        c.add(k, c.circle(60, YELLOW if k == 15 else WHITE, None, -30, -30))
    for k in list(range(17, 24)) + [79, 82, 83]:                       # mode cues (Monster modeAnimIds)
        c.add(k, c.rect(80, 80, None, YELLOW, -40, -40), [(k, 6), (74, 6)])
    c.add(73, c.rect(24, 24, YELLOW, None, -44, -44), [(73, 8), (74, 8)])
    c.add(74, [])
    return c.build(90)


# ---------------------------------------------------------------- GUI layouts ("/6" groups 0..19)
# Row fields (GuiElement.buildGroup): 0 type, 1 id, 2 x, 3 y, 4 flags, 5 -, 6 sheet, 7 palette, 8 frame/anim/text,
# 9/10 text box w,h (or pressed frame, hit x), 10..13 hit box (dx, dy, w, h), 14 command, 15 parameter.
# Flag bits: 0 hidden, 2 top / 3 bottom / 2 left / 4 right (text anchor; default centred), 4 loop animation,
# 5 vertical text scroll, 7 blink.  Element id = row index, as GuiElement indexes rows directly.
HIDE, LEFT, RIGHT, LOOP, VSCROLL, BLINK = 1, 4, 0x10, 0x10, 0x20, 0x80
GUI, PANELS = 9, 8


def text(x, y, w, h, tid, flags=0, font=2, pal=0):
    return [112, 0, x, y, flags, 0, font, pal, tid, w, h, 0, 0, 0, -1, -1]


def frame(x, y, f, flags=0, sheet_id=GUI):
    return [113, 0, x, y, flags, 0, sheet_id, 0, f, -1, 0, 0, 0, 0, -1, -1]


def anim(x, y, a, flags=LOOP, sheet_id=GUI):
    return [114, 0, x, y, flags, 0, sheet_id, 0, a, -1, 0, 0, 0, 0, -1, -1]


def button(x, y, f, w, h, cmd, param=-1, pressed=-1, flags=0, sheet_id=GUI):
    return [115, 0, x, y, flags, 0, sheet_id, 0, f, pressed, 0, 0, w, h, cmd, param]


def abutton(x, y, a, w, h, cmd, param=-1, flags=0, sheet_id=GUI):
    return [116, 0, x, y, flags, 0, sheet_id, 0, a, -1, 0, 0, w, h, cmd, param]


def area(x, y, w, h):
    """Passive rectangle (type 118): the scroll viewport reads x, y, w, h from fields 2, 3, 6, 7."""
    return [118, 0, x, y, 0, 0, w, h]


def scroller(y, h, first, last, view):
    """Scroll container (117): field 7 content height, 8 drag command 33, 9/10 first/last id of the scrolled rows (the
    container must be one of them, the viewport not), 11 viewport id, 12 drag zone id."""
    return [117, 0, 0, y, 0, 0, 0, h, 33, first, last, view, view, -1, -1, -1]


def labelled(x, y, tid, cmd, param=-1, w=240, h=60, f=22, flags=0):
    """A button and its centred label (two rows)."""
    return [button(x, y, f, w, h, cmd, param, f + 1 if f == 22 else -1, flags), text(x, y, w, h, tid, flags)]


def screen(title):
    return [frame(0, 0, 20), text(0, 10, 800, 60, title)]


def group(rows, size=None):
    """Numbers the rows; pads with hidden frames up to size."""
    rows = [list(r) for r in rows] + [frame(0, 0, -1, HIDE) for _ in range((size or 0) - len(rows))]
    for i, r in enumerate(rows):
        r[1] = i
    return rows


STAGE_LEVELS = [0, 1, 2, 3, 4, 5, 6, 11]    # first level of each stage chain (Game levelChains)
LOADING_FRAMES = [[('fill', 800, 480, BG, 0, 0)], [('box', 400, 16, WHITE, 0, 0)]]   # extra frames of font sheet 2
LOADING_BG = 2 + len(CHARS)


def switches(y0):
    """Sound (command 3), vibration (5) and music (4) switches: switch, off label, on label, name (GuiElement.refreshToggles)."""
    rows = []
    for k, (cmd, tid) in enumerate(((3, SOUND), (5, VIBRATION), (4, MUSIC))):
        y = y0 + 50 * k
        rows += [button(480, y, 37, 80, 40, cmd, -1, 39), text(570, y, 80, 40, OFF, 0, 0), text(570, y, 80, 40, ON, 0, 0),
                 text(200, y, 260, 40, tid, LEFT, 0)]
    return rows    # first level of each stage chain (Game levelChains)


def layouts():
    g = {}
    g[0] = group([frame(0, 0, 20), frame(200, 100, 124), text(0, 380, 800, 40, 28, BLINK, 0)])
    # main menu: 0 bg, 1 play (command 14/113 set by code), 2 its label (47/53), 3-6 new game/options, 7-8 help,
    # 9 extra (38, hidden by code), 10 more games (31, hidden without promo items), 11-14 about/exit, 15 title
    g[1] = group([frame(0, 0, 20)] + labelled(100, 130, 47, 113) + labelled(100, 220, NEWGAME, 36)
                 + labelled(100, 310, OPTIONS, 2) + labelled(460, 130, HELP, 8)
                 + [button(20, 400, 17, 64, 64, 38), button(716, 400, 18, 64, 64, 31)]
                 + labelled(460, 220, ABOUT, 115) + labelled(460, 310, EXIT, 35) + [text(0, 20, 800, 80, TITLE)])
    # level select: 2+2i stage button i (anim 5+i), 3+2i its medal, 22 coins, 23..36 item panel (flyTo)
    rows = screen(SELECT)
    for i in range(8):
        x, y = 40 + (i % 4) * 185, 100 + (i // 4) * 150
        rows += [abutton(x, y, 5 + i, 150, 100, 16, STAGE_LEVELS[i], 0), frame(x + 120, y + 70, 0)]
    rows += labelled(20, 410, BACK, 0) + labelled(540, 410, SHOP, 17)
    rows += [text(290, 410, 220, 60, COINS, 0, 0), frame(0, 0, -1, HIDE)]          # 22 coins (set by code), 23 fill
    # 24..28 and 29..33 wait off screen; GuiElement.flyTo slides them in until 24 and 29 reach x 400 (Game.centerX)
    out, back = -800, 800
    rows += [frame(400 + out, 80, 131), text(140 + out, 88, 520, 30, EQUIPPED), anim(150 + out, 115, 24),
             text(270 + out, 120, 380, 90, SKILLS_HINT, 0, 0), frame(out, 0, -1)]        # 24..28 equipped item
    rows += [frame(400 + back, 245, 131), text(140 + back, 253, 520, 30, 64), text(140 + back, 285, 380, 100, ITEMDESC, 0, 0),
             button(540 + back, 320, 88, 100, 50, 19), frame(back, 0, -1)]             # 29..33 chosen item (param)
    rows += [text(120, 40, 560, 40, HINT + 2, HIDE, 0, 1), anim(560, 380, 89, HIDE), button(625, 250, 125, 50, 50, 14, -1, -1, HIDE)]
    g[2] = group(rows)
    # pause: 1/2 privacy/terms, 3 checkpoint (disabled look = anim + 2), 17..28 switches (refreshToggles)
    g[3] = group([frame(50, 50, 92), button(60, 400, 122, 120, 40, 13), button(620, 400, 123, 120, 40, 32),
                  abutton(70, 120, 128, 200, 60, 37), text(70, 120, 200, 60, RESTART), text(0, 55, 800, 60, PAUSED),
                  button(300, 120, 126, 200, 60, 26, -1, 127), text(300, 120, 200, 60, RESUME),
                  button(530, 120, 126, 200, 60, 28, -1, 127), text(530, 120, 200, 60, MAINMENU)]
                 + [frame(0, 0, -1, HIDE) for _ in range(7)] + switches(210))
    # help: 4 next / 5 previous page (command 9, parameter = page), 6 page text (base id + page), 7 counter
    g[4] = group(screen(HELP) + labelled(20, 410, BACK, 0)
                 + [button(716, 200, 106, 64, 64, 9, 1), button(20, 200, 107, 64, 64, 9, 7),
                    text(100, 100, 600, 260, PAGE, 0, 1), text(300, 360, 200, 40, -1, 0, 0)])
    # HUD (GuiElement.handleScreen 10, hudEvent): 0 pause, 2/3 coins, 6..10 health bar, 16 score, 20/21 meter,
    # 22..27 special button, 28..30 boss bar, 31..35 timer, 36 marker
    hud = [button(726, 10, 108, 64, 64, 24), frame(20, 56, 133), text(56, 58, 130, 30, -1, LEFT, 0),
           anim(24, 58, 62, 0), frame(340, 60, 109, HIDE), text(380, 60, 100, 30, -1, HIDE | LEFT, 0),
           frame(20, 20, 51), frame(20, 20, 54, HIDE), frame(20, 20, 52), frame(20, 20, 53, HIDE),
           frame(20, 20, 55, HIDE), anim(20, 30, 97, HIDE), anim(700, 90, 109, HIDE), frame(700, 150, 111, HIDE),
           frame(640, 150, 112, HIDE), frame(330, 10, 134), text(370, 10, 180, 40, -1, LEFT, 0),
           button(660, 90, 113, 120, 50, 23, -1, -1, HIDE), frame(0, 0, -1, HIDE), frame(0, 0, -1, HIDE),
           frame(110, 100, 56, HIDE), frame(110, 100, 57, HIDE), frame(15, 95, 114, HIDE), frame(20, 100, 115),
           abutton(20, 100, 140, 80, 80, 22, -1, HIDE), frame(20, 100, 117, HIDE), anim(20, 100, 118, HIDE),
           frame(20, 100, 200, HIDE), frame(250, 440, 60, HIDE), frame(250, 440, 61, HIDE), frame(210, 432, 13, HIDE),
           frame(345, 50, 50, HIDE), frame(355, 53, 40, HIDE), frame(385, 53, 40, HIDE), frame(405, 53, 40, HIDE),
           text(375, 50, 10, 36, COLON, HIDE, 1), frame(400, 200, 119, HIDE), frame(0, 0, -1, HIDE)]
    # the special button (24, 22) sits at 20,100; with touch controls hudEvent mirrors it to 700,300
    g[5] = group(hud)
    # popups: 6 confirm (1/3 buttons, 6 text), 16 notice (1 text, 2 button), 19 question (2 icon, 4 text, 5/7 buttons)
    g[6] = group([frame(120, 90, 1, 0, PANELS)] + labelled(150, 310, YES, 101) + labelled(410, 310, NO, 101)
                 + [text(140, 100, 520, 40, -1), text(140, 140, 520, 150, -1, 0, 1)])
    # results: rows 4..23 = 5 lines x (icon, label, line, value), 24/25 continue (command 30 -> state 24)
    rows = screen(RESULTS) + [frame(50, 80, 92), frame(0, 0, -1, HIDE)]
    for r, tid in enumerate((R_PERFECT, R_COMBO, R_SCORE, R_BONUS, R_TOTAL)):
        y = 110 + r * 55
        rows += [anim(130, y + 2, 95, HIDE), text(180, y, 260, 40, tid, HIDE | LEFT, 0), frame(180, y + 40, 96, HIDE),
                 text(460, y, 220, 40, -1, HIDE | RIGHT, 2)]
    g[7] = group(rows + labelled(280, 400, NEXT, 30, flags=HIDE))
    # medal meter: 3 stage name, 5 score, 7 bar, 9/13/17 medals, 11/15/19 their rewards, 20 credits link (the code
    # sets 114 on touch screens: thank-you notice, then About), 21/22 continue
    rows = screen(MEDALS) + [frame(50, 80, 92), text(0, 100, 800, 50, STAGE), text(150, 160, 200, 40, SCORE, LEFT),
                             text(350, 160, 300, 40, -1, RIGHT), frame(150, 250, 120), frame(150, 250, 121), frame(0, 0, -1, HIDE)]
    for x, f, tid in ((282, 1, BRONZE), (432, 2, SILVER), (612, 0, GOLD)):
        rows += [frame(x, 206, f, HIDE), text(x - 40, 290, 116, 30, tid, HIDE, 0), text(x - 40, 320, 116, 30, -1, HIDE, 0, 1),
                 frame(0, 0, -1, HIDE)]
    g[8] = group(rows[:20] + [button(716, 400, 135, 64, 64, 115)] + labelled(280, 400, NEXT, 14))
    # options: 2 viewport, rows 3..26 scroll (26 = the scroll container, after the rows it must not shadow: a touch
    # goes to the first row claiming it), 4/8/12 switches (3 sound, 5 vibration, 4 music),
    # 16 control switch (6), 19 reset (7, disabled look = anim + 2), 21 language (34), 27/28 privacy/terms
    rows = screen(OPTIONS) + [area(0, 80, 800, 330), frame(0, 0, -1, HIDE)] + switches(90)
    rows += [button(480, 240, 37, 80, 40, 6, -1, 39), text(570, 240, 160, 40, BUTTONS, 0, 0), text(570, 240, 160, 40, GESTURES, 0, 0),
             abutton(100, 310, 103, 240, 60, 7), text(100, 310, 240, 60, RESET), button(460, 310, 22, 240, 60, 34, -1, 23),
             text(460, 310, 240, 60, LANGUAGE), text(200, 240, 260, 40, CONTROLS, LEFT, 0), frame(0, 0, -1, HIDE),
             frame(0, 0, -1, HIDE), scroller(80, 330, 3, 26, 2), button(20, 20, 122, 120, 40, 13),
             button(660, 20, 123, 120, 40, 32)]
    g[9] = group(rows + labelled(20, 420, BACK, 0))
    # about: 2 credits (scrolls; %s = MIDlet-Version), 3 more games (code sets 116, or 1 = back without promotion),
    # 4/5 scroll limit, 6 drag area, 8/9 back
    g[10] = group(screen(ABOUT) + [text(100, 90, 600, 280, CREDITS, VSCROLL, 0), button(716, 400, 18, 64, 64, 1)]
                  + [area(0, 0, 0, 0), area(0, 0, 0, 0), scroller(90, 280, 6, 6, 7), area(100, 90, 600, 280)]
                  + labelled(280, 400, BACK, 1))
    # loading: the loader frees every sheet but the fonts, so this screen draws the extra frames of font sheet 2
    g[11] = group([frame(0, 0, LOADING_BG, 0, 2), text(0, 300, 800, 60, 28, 0, 0), text(0, 150, 800, 80, STAGE),
                   frame(200, 400, LOADING_BG + 1, 0, 2)])
    g[12] = group(screen(TITLE) + labelled(280, 400, BACK, 0))
    g[14] = group(screen(EXTRAS) + [text(100, 120, 600, 200, 34, 0, 1)] + labelled(280, 400, BACK, 0))
    g[13] = group(shop_rows(), 153)
    # language popup: 1 close, 2..13 language buttons (parameter = index in Game.languageIds), 14..25 their names
    # (it opens over the options screen, whose scroll clip, y 80..410, also applies to element ids 3..26 here)
    g[15] = group([frame(90, 70, 2, 0, PANELS), button(650, 75, 125, 50, 50, 101)]
                  + [button(130 + (i % 3) * 190, 130 + (i // 3) * 70, 100, 180, 50, 0, i, 101) for i in range(12)]
                  + [text(130 + (i % 3) * 190, 130 + (i // 3) * 70, 180, 50, LANGNAME + i, 0, 0) for i in range(12)]
                  + [text(90, 82, 620, 40, LANGUAGE)])
    g[16] = group([frame(120, 90, 1, 0, PANELS), text(140, 110, 520, 180, -1, 0, 1)] + labelled(280, 300, OK, 101))
    g[17] = group([text(0, 200, 800, 80, TITLE)])
    g[18] = group([frame(200, 140, 124)])
    g[19] = group([frame(120, 90, 1, 0, PANELS), text(140, 100, 520, 40, -1), anim(150, 140, 65, HIDE),
                   text(270, 140, 370, 40, -1, 0, 1), text(270, 180, 370, 100, -1, 0, 1)]
                  + labelled(410, 310, NEXT, 14) + labelled(150, 310, SHOP, 17))
    return [layout(g[i]) for i in range(20)]


SECTIONS = [(8, [0, 1, 2, 7, 10]), (50, [3, 5, 6, 8]), (84, [4, 9, 11])]   # GuiElement SECTION_TABS / Monster sections


def shop_rows():
    """Group 13 (GuiElement.refreshUpgradeMenu, showItemTooltip, advanceTutorial): rows by index. Tabs send 18 (param
    section), items 19 (param item: equip if owned, then its tooltip), tooltip buttons 21 (buy, param item) and 20 (ok)."""
    r = {0: frame(0, 0, 20), 1: text(0, 10, 800, 60, SHOP), 2: button(20, 410, 22, 240, 60, 0, -1, 23),
         3: text(20, 410, 240, 60, BACK), 4: text(600, 420, 180, 40, -1, LEFT, 0), 5: frame(560, 425, 62),
         6: frame(0, 0, 83, HIDE), 7: text(-10, -22, 120, 20, EQUIPPED, HIDE, 0, 1)}
    ends = [35, 72, 101]
    for s, (base, items) in enumerate(SECTIONS):
        r[base] = abutton(40 + s * 250, 80, 164 + 2 * s, 200, 50, 18, s, 0)
        r[base + 1] = anim(150, 131, 78, HIDE)          # header: under the tabs, above the "Equipped" label (y 168)
        for i, item in enumerate(items):
            x, k = 40 + i * 150, base + 2 + i * 5
            r[k] = abutton(x, 190, 170 + 2 * item, 100, 100, 19, item, HIDE)
            r[k + 1], r[k + 2] = frame(x, 295, 86, HIDE), frame(x + 2, 295, 62, HIDE)
            r[k + 3], r[k + 4] = text(x + 30, 295, 70, 30, -1, HIDE, 0), frame(x + 70, 255, 90, HIDE)
            t = ends[s] + i * 3
            r[t] = text(40, 330, 420, 70, ITEMDESC + item, HIDE, 0)
            r[t + 1] = button(480, 340, 87, 100, 50, 21, item, -1, HIDE)
            r[t + 2] = button(600, 340, 132, 100, 50, 20, item, -1, HIDE)
    # tutorial (unlocked level 1): 110 overlay, 111/112 selector copy, 113.. item copies, 118 item, 121 price,
    # 123 exit, 128.. tooltips, 137 buy, 138 arrow at buy, 139/146 arrows at item 118, 140.. hints (advanceTutorial
    # steps: 0 hint 140; 1 hint 148 (the tooltip is open); 2 buy and arrow only; 4 banner 143 + hint 144;
    # 5 banner 141 + hint 142 and banner 149 + hint 150; 6 banner 151 + hint 152 and banner 147 + hint 148).
    # A banner is the row before its hint, so it is drawn under it. Two rows: the tooltip's place (y 325..405,
    # free except in step 1) and the bottom middle (x 265..545, y 412..468, between Back and the coins).
    r[110] = frame(0, 0, -1, HIDE)
    r[111], r[112] = frame(0, 0, 83, HIDE), text(-10, -22, 120, 20, EQUIPPED, HIDE, 0, 1)
    r[118] = abutton(190, 190, 172, 100, 100, 19, 1, HIDE)
    r[119], r[120] = frame(190, 295, 86, HIDE), frame(192, 295, 62, HIDE)
    r[121], r[122] = text(220, 295, 70, 30, -1, HIDE, 0), frame(260, 255, 90, HIDE)
    r[123] = button(20, 410, 22, 240, 60, 0, -1, 23, HIDE)
    for i in range(3):
        r[128 + 3 * i] = text(40, 330, 420, 70, ITEMDESC + 1, HIDE, 0)
        r[129 + 3 * i] = button(480, 340, 87, 100, 50, 21, 1, -1, HIDE)
        r[130 + 3 * i] = button(600, 340, 132, 100, 50, 20, 1, -1, HIDE)
    r[137] = button(480, 340, 87, 100, 50, 21, 1, -1, HIDE)
    r[138], r[139], r[146] = anim(520, 300, 89, HIDE), anim(230, 160, 89, HIDE), anim(230, 160, 89, HIDE)
    for k in (141, 143, 151):
        r[k] = frame(150, 325, 85, HIDE)
    for k in (147, 149):
        r[k] = frame(265, 412, 84, HIDE)
    for k, tid in ((140, HINT), (142, HINT + 3), (144, HINT + 5), (152, HINT + 4)):
        r[k] = text(150, 325, 500, 80, tid, HIDE, 0, 1)
    for k, tid in ((148, HINT + 1), (150, HINT + 4)):
        r[k] = text(265, 412, 280, 56, tid, HIDE, 0, 1)
    return [r.get(i, frame(0, 0, -1, HIDE)) for i in range(153)]


# ---------------------------------------------------------------- promotion screen ("/dataIGP", "/igp")

PROMOS = ['DEMO1', 'DEMO2']     # catalogue items; their links are the JAD keys URL-DEMO1, URL-DEMO2


def igp_strings(*arrays):
    out = b''
    for a in arrays:
        out += struct.pack('<H', len(a)) + b''.join(struct.pack('<H', len(s)) + s.encode('latin-1') for s in a)
    return out


def data_igp():
    """InGamePromo.loadConfig (entry 0) and its texts (entry 1); text indexes follow from 2 promos, 0 freemium games."""
    config = (struct.pack('<HHH', 0, 0, 0) + struct.pack('<HHHH', 0, 0, 0, 0) + struct.pack('<HH', 0, 0)
              + igp_strings(['EN'], PROMOS, [], []) + struct.pack('<H', 1) + struct.pack('<H', 3) + b'2.3')
    strings = ['DEMO GAME 1: a fast action game.', 'DEMO GAME 2: a puzzle game.', 'More games',
               'Games from your operator.', 'Games', 'Games', 'Games', 'Games', 'New', 'New', 'New', 'New', 'Games', 'Games',
               'NEW GAMES', 'Join the club for more games.', 'OPERATOR', 'Games', 'Games', 'GAMES', 'MORE', 'SHOP',
               'GET IT', 'Free to try', 'Leave the game and open the page?']
    data = [s.encode('utf-8') for s in strings]
    ends, total = [], 0
    for d in data:
        total += len(d)
        ends.append(total)
    texts = (struct.pack('<HH', 0, total) + b''.join(data) + struct.pack('<HH', 0, len(data))
             + struct.pack('<%dH' % (len(data) - 1), *ends[:-1]))
    return pack([config, texts])


def igp_pack(fonts):
    """"/igp": 0 screen parts (frames 0..48), 1..3 promo icons, 4..9 other icons, 10/11 fonts, 12/13 char maps."""
    c = Catalogue(fonts[0])
    sizes = {(0, 1): (100, 50), (2, 3): (20, 30), (4, 5, 6, 7): (40, 60), (8, 39): (30, 30), (9, 41): (800, 40),
             (10, 11, 12, 13, 14, 35, 36, 37, 38, 46, 47, 48): (200, 60), (19,): (20, 20), (29,): (12, 12)}
    for keys, (w, h) in sizes.items():
        for k in keys:
            c.add(k, c.rect(w, h, BTN_ON if k in (1, 5, 7, 11, 36, 47) else BTN))
    for k in (9, 41):                        # banner behind the item text (palette 1, dark)
        c.add(k, c.rect(800, 40, 0xFFD8E0F0, None))
    for k in (0, 1):
        c.add(k, c.frames[k] + c.word('Back', 50, 25))
    for k in (4, 5):
        c.add(k, c.frames[k] + c.word('>', 20, 30))
    for k in (6, 7):
        c.add(k, c.frames[k] + c.word('<', 20, 30))
    for k in (15, 16, 17, 18, 31, 32, 33, 34, 42, 43, 44):     # tabs: the last part's y is the text offset
        c.add(k, c.rect(300, 50, BTN_ON if k in (15, 18, 31, 34) else DIM) + [(c.cell(('mark', 0, 0)), 0, 50)])
    entries = [c.build(49)]
    for i in range(3):
        p = Catalogue(fonts[1])
        p.add(0, p.rect(240, 160, ITEM_COLORS[i]) + p.word('GAME %d' % (i + 1), 120, 80))
        entries.append(p.build())
    entries += [rect_sheet(160, 120, dx=0, dy=0)] * 6
    ascii = CHARS[:95]                      # the promotion texts are plain ASCII
    colors = [WHITE, 0xFF182848]            # palette 0 on buttons, 1 on the white page
    entries += [font_sheet(fonts[0], ascii, colors=colors), font_sheet(fonts[1], ascii, colors=colors), char_map(ascii),
                char_map(ascii)]
    return pack(entries)


# ---------------------------------------------------------------- all packs

def main():
    try:
        import levels
        levels.main()                       # level packs /3, /8../12
    except ImportError:
        levels = None
    fonts = read_glyphs()
    sheets = dict(levels.sheets()) if levels else {}
    sheets.update({0: font_sheet(fonts[0]), 1: font_sheet(fonts[1]), 2: font_sheet(fonts[2], extra=LOADING_FRAMES),
                   8: panel_sheet(),
                   9: gui_sheet(fonts[0], fonts[2]), 14: message_sheet(), 15: touch_sheet()})
    for k in (10, 11, 12, 23, 39):          # loaded by the start-up and unload steps, drawn by nothing here
        sheets[k] = rect_sheet(8, 8)
    write('4', pack([sheets.get(i) for i in range(55)]))
    write('2', pack([char_map()]))
    write('6', pack(layouts()))
    write('0', pack([]))
    write('1', pack([]))
    level_texts = levels.texts() if levels else {}
    for lang in LANGS:                      # untranslated languages hold the English strings
        write(lang, text_pack(level_texts, lang))
    write('dataIGP', data_igp())
    write('igp', igp_pack(fonts))


if __name__ == '__main__':
    main()
