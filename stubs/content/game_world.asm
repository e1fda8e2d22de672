; game_world: the world layer that the stand-in server hands out (stubs/GameServer.java serves it as
; game_world.etf, assembled by stubs/Assembler.java). An overlay layer: paused and not playing, so the map is drawn
; under it and the keys stay with the player.
;
; Keys: arrows walk, touch walks there by path finding, * selects the nearest entity (a floating number on it and
; sparks), 5 shoots at the selected entity, 3 camera tween, 1 HTTP request, 2 SMS purchase, 0 debug overlay.
;
; globals: 0 started, 1 HUD layer, 2 HTTP sender, 3 SMS sender, 4 debug overlay on
module 0 0 8 64
export GameCommand 7

func 0 0 2
 push 0
 push 1
 native SET_PAUSED 2 0
 push 0
 push 0
 native SET_PLAYING 2 0
 push 7
 "me"
 native 20677 2 0
 "3.ctn"
 push 0
 native 21033 2 0
 push 1
 native 20696 1 0
; art: bodies (1.ctn over 1.pip, the player's 3.ctn over 3.pip), the shot (2.ctn over 2.pip), sparks, digit sheet
 "1.pip"
 native EFFECT_REQUEST_LOAD 1 0
 "3.pip"
 native EFFECT_REQUEST_LOAD 1 0
 "2.pip"
 native EFFECT_REQUEST_LOAD 1 0
 "1.ctn"
 native EFFECT_REQUEST_LOAD 1 0
 "3.ctn"
 native EFFECT_REQUEST_LOAD 1 0
 "2.ctn"
 native EFFECT_REQUEST_LOAD 1 0
 "2.ppe"
 native EFFECT_REQUEST_LOAD 1 0
 "num.pip"
 native EFFECT_REQUEST_LOAD 1 0
; a window over the whole screen that takes the touches (function 9)
 newstruct 66
 store 0
 push 1
 load 0
 setfield 0
 push 240
 load 0
 setfield 5
 push 320
 load 0
 setfield 6
 push -1
 load 0
 setfield 31
 push 9
 load 0
 setfield 39
 load 0
 "touch"
 native NEW_WINDOW 2 0
; the HUD: a draw layer over the screen (the clip it leaves lets the sparks drawn after it show), a bar at the
; bottom with two help lines (items 1, 2) and the status line (item 3)
 newstruct 5
 store 0
 push 150
 load 0
 setfield 0
 push 0xffffff
 load 0
 setfield 2
 push 1
 load 0
 native 20752 2 1
 native COPY_REF 1 1
 gstore 1
 gload 1
 push 0
 push 0
 push 176
 push 220
 push -1
 push -1
 native 20753 7 0
 newstruct 2
 store 0
 push 176
 load 0
 setfield 0
 push 50
 load 0
 setfield 1
 gload 1
 load 0
 push 0
 push 170
 push 6
 push 0x203050
 native 20755 6 0
 gload 1
 "*select 5fire 3camera"
 push 2
 push 172
 push 0
 push 20
 native 20755 6 0
 gload 1
 "1http 2sms 0debug"
 push 2
 push 188
 push 0
 push 20
 native 20755 6 0
 gload 1
 "walk: keys or touch"
 push 2
 push 204
 push 0
 push 20
 native 20755 6 0
 gload 1
 native 20737 1 0
; under the minimap: black above the map (128 high, centred on the 220-high screen)
 newstruct 5
 store 0
 push 50
 load 0
 setfield 0
 push 2
 load 0
 native 20752 2 1
 store 1
 load 1
 push 0
 push 0
 push 176
 push 46
 push -1
 push -1
 native 20753 7 0
 newstruct 2
 store 0
 push 176
 load 0
 setfield 0
 push 46
 load 0
 setfield 1
 load 1
 load 0
 push 0
 push 0
 push 6
 push 0
 native 20755 6 0
 load 1
 native 20737 1 0
 ret

; per frame: once the digit sheet is in, set it (glyphs from frame 0, numbers in colour c from frame 16 * c), bind
; this layer to the scene (it is registered only after function 0) and load map 0
func 1 0 0
 gload 0
 jnz done
 "num.pip"
 native FILE_READ 1 1
 jz done
 push 1
 gstore 0
 "num.pip"
 push 0
 native RESOURCE_LOAD 2 1
 push 0
 push 0
 push 0
 push 16
 native SET_DIGIT_SHEET 5 0
 push 1
 native 20493 1 0
 push 0
 push 0
 push 56
 push 64
 push 0
 native 20629 5 0
done:
 ret

; main tick: the keys. Locals 0-3: scratch
func 3 0 4
; * selects the nearest entity
 push 22
 push 1
 native CHECK_KEY 2 1
 jz noSelect
 native 20611 0 0
noSelect:
; 5 shoots at the selected entity from the top of the screen; on the hit it gets command 10901
 push 16
 push 1
 native CHECK_KEY 2 1
 jz noShot
 native 20592 0 1
 store 0
 load 0
 jz noShot
 native 20607 0 1
 store 1
 load 0
 load 1
 field 0
 push 88
 add
 load 1
 field 1
 push 20
 add
 push 0
 push 4
 "2.ctn"
 push 0
 native RESOURCE_LOAD 2 1
 push 10901
 push 0
 push 0
 native 20997 9 0
 gload 1
 push 3
 "shot fired"
 native 20757 3 0
noShot:
; 3 camera tween: the view slides away and back, then function 8 runs
 push 14
 push 1
 native CHECK_KEY 2 1
 jz noCamera
 native 20607 0 1
 store 0
 newstruct 3
 store 1
 newstruct 3
 store 2
 newstruct 2
 store 3
 load 0
 field 0
 load 1
 setfield 0
 load 0
 field 0
 push 48
 add
 load 1
 setfield 1
 load 0
 field 0
 load 1
 setfield 2
 load 0
 field 1
 load 2
 setfield 0
 load 0
 field 1
 push 40
 add
 load 2
 setfield 1
 load 0
 field 1
 load 2
 setfield 2
 push 700
 load 3
 setfield 0
 push 700
 load 3
 setfield 1
 load 1
 load 2
 load 3
 push 8
 native 20991 4 0
 gload 1
 push 3
 "camera tween"
 native 20757 3 0
noCamera:
; 0 turns the debug overlay on and off
 push 11
 push 1
 native CHECK_KEY 2 1
 jz noDebug
 push 1
 gload 4
 sub
 gstore 4
 gload 4
 native SET_DEBUG 1 0
 "game_world debug"
 native SET_DEBUG_TEXT 1 0
 "debug overlay"
 native 22171 1 0
noDebug:
; 1 HTTP GET to the server's HTTP port (mode 0); the script waits here for the answer
 push 12
 push 1
 native CHECK_KEY 2 1
 jz noHttp
 gload 1
 push 3
 "HTTP: asking"
 native 20757 3 0
 "http://127.0.0.1:7071/game_world"
 push 0
 push 0
 push 0
 push 0
 native NET_NEW 5 1
 native COPY_REF 1 1
 gstore 2
 gload 2
 push 1
 native NET_START 2 1
 jz httpFailed
 gload 1
 push 3
 gload 2
 native NET_RESPONSE 1 1
 native 22181 1 1
 native 20757 3 0
 jmp httpDone
httpFailed:
 gload 1
 push 3
 "HTTP: failed"
 native 20757 3 0
httpDone:
 gload 2
 free
noHttp:
; 2 SMS purchase (mode 2); the phone answers 0: unpaid
 push 13
 push 1
 native CHECK_KEY 2 1
 jz noSms
 gload 1
 push 3
 "SMS: sending"
 native 20757 3 0
 "10086\nBUY 100"
 push 2
 push 0
 push 0
 push 0
 native NET_NEW 5 1
 native COPY_REF 1 1
 gstore 3
 gload 3
 push 1
 native NET_START 2 1
 jz unpaid
 gload 1
 push 3
 "SMS: paid"
 native 20757 3 0
 jmp smsDone
unpaid:
 gload 1
 push 3
 "SMS: unpaid"
 native 20757 3 0
smsDone:
 gload 3
 free
noSms:
 ret

; GameCommand(object, command, argument). Locals 3, 4: scratch
func 7 3 2
 load 1
 push 10122
 eq
 jz notEnter
; map entered: tell the server (1645 int map, short x, short y)
 push 1645
 push 0
 native MSG_NEW 2 1
 store 3
 load 3
 native 20630 0 1
 native MSG_WRITE_INT 2 0
 load 3
 push 56
 native MSG_WRITE_SHORT 2 0
 load 3
 push 64
 native MSG_WRITE_SHORT 2 0
 load 3
 native NET_SEND 1 0
 gload 1
 push 3
 "map 0 entered"
 native 20757 3 0
 ret
notEnter:
 load 1
 push 10005
 eq
 jz notCreated
; created: a red dot on the minimap
 load 0
 push 1
 native 20693 2 0
 load 0
 push 0xff3030
 native 20694 2 0
 ret
notCreated:
 load 1
 push 10100
 eq
 jz notSelected
; (de)selected: the player's target is still the old one while its 10100 0 is sent, and none while 10100 1 is
 native 20592 0 1
 jnz notSelected
 load 0
 push 0
 push 0
 push 5
 push 1
 push 30
 push 0
 push 15
 push 0
 native PANEL_ADD_SIMPLE_ITEM 9 0
; sparks at the entity: its map position less the camera's
 "2.ppe"
 push 0
 native EFFECT_CREATE_PLAYER 2 1
 load 0
 native GET_LOCATION 1 1
 store 3
 native 20607 0 1
 store 4
 load 3
 field 0
 load 4
 field 0
 sub
 load 3
 field 1
 load 4
 field 1
 sub
 push 3
 push 0
 push 0
 native REGISTER_ITEM 6 0
 gload 1
 push 3
 "selected"
 native 20757 3 0
 ret
notSelected:
 load 1
 push 10901
 eq
 jz notHit
; the shot hit: a floating number
 load 0
 push 0
 push 0
 push -25
 push 2
 push 30
 push 0
 push 15
 push 0
 native PANEL_ADD_SIMPLE_ITEM 9 0
 gload 1
 push 3
 "hit"
 native 20757 3 0
notHit:
 ret

; camera tween finished
func 8 0 0
 gload 1
 push 3
 "camera back"
 native 20757 3 0
 ret

; touch handler (node, kind, x, y): a press walks the player there by path finding
func 9 4 0
 load 1
 push 144
 eq
 jz notPress
 load 2
 load 3
 native 22168 2 0
notPress:
 push 1
 retv
