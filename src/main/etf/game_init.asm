; game_init: the boot screen, the first module the MIDlet loads (from its JAR).
; Remake src/main/resources/game_init.etf with stubs.Assembler (see README).
;
; Window 1: title 2, menu 3 (items 4 Name, 5 Connect, 6 Sound), name field 7, ticker 8, progress bar 9.
; Up/Down move the focus between the items, Fire or a touch chooses one.
; Globals: 0 stage (-1 no server, 0 idle, 1 connecting, 2 fetching game_world, 3 handed over),
;          1 connect chosen, 2 progress bar slots, 3 the saved setting.
module 0 0 4 256

; init: builds the window, shows the saved setting, focuses the first item, listens to events 3, 4 and 9
func 0 0 2
 push 1
 push 176
 push 220
 call 3 11
 store 0
 push 1
 load 0
 setfield 8
 push 0xFF102040
 load 0
 setfield 25
 push 20
 load 0
 setfield 21
 load 0
 "boot"
 native NEW_WINDOW 2 0
 push 1
 push 32
 push 1
 push 6
 native SET_LINEAR_LAYOUT 4 0
 ; title
 push 2
 push 160
 push 20
 call 3 11
 store 0
 push 1
 load 0
 "title"
 native NEW_CONTAINER 3 0
 push 2
 "SHAFT"
 push 62
 push 2
 push 1
 push 0xFFFF00
 push 0x804000
 push 0xFFFF00
 native 22044 8 0
 ; menu: a column of three items, each one's neighbours up and down
 push 3
 push 1
 push 1
 call 3 11
 store 0
 push 0
 load 0
 setfield 31
 push 1
 load 0
 "menu"
 native NEW_CONTAINER 3 0
 push 3
 push 32
 push 0
 push 2
 native SET_LINEAR_LAYOUT 4 0
 push 4
 "Name"
 push 6
 push 5
 call 4 12
 push 5
 "Connect"
 push 4
 push 6
 call 4 12
 push 6
 "Sound"
 push 5
 push 4
 call 4 12
 ; name field: shows the name typed in its TextInput form
 push 7
 push 150
 push 16
 call 3 11
 store 0
 push 1
 load 0
 setfield 8
 push 0xFF303860
 load 0
 setfield 25
 push 0xFFFFFF
 load 0
 setfield 26
 push 3
 load 0
 setfield 19
 push 1
 load 0
 "name"
 native NEW_TEXT_INPUT 3 0
 push 7
 push 12
 native TEXT_INPUT_SET_MAX_LENGTH 2 0
 ; ticker: scrolls right to left (mode 3, 2 pixels a frame) in a 168 x 16 window
 push 8
 push 168
 push 16
 call 3 11
 store 0
 push 0x80FFFF
 load 0
 setfield 57
 push 1
 load 0
 setfield 50
 push 10
 newarray 3
 store 1
 push 168
 load 1
 setfield 2
 push 16
 load 1
 setfield 3
 push 3
 load 1
 setfield 5
 push 2
 load 1
 setfield 6
 load 1
 load 0
 setfield 51
 push 1
 load 0
 "ticker"
 "Up/Down: choose    Fire or touch: select    Connect fetches the game world from the server"
 native NEW_MARQUEE 4 0
 push 0
 load 0
 setfield 55
 ; progress bar: the stage, 0 to 3
 push 9
 push 150
 push 6
 call 3 11
 store 0
 push 0x40C040
 load 0
 setfield 25
 load 0
 gstore 2
 push 1
 load 0
 "bar"
 push 0
 push 0
 push 0
 push 0
 push 3
 push 0
 push 16
 push 0
 native NEW_PROGRESS_BAR 11 0
 call 0 9
 push 4
 native FOCUS_NODE 1 0
 push 3
 native ADD_LISTENER 1 0
 push 4
 native ADD_LISTENER 1 0
 push 9
 native ADD_LISTENER 1 0
 ret

; per frame: the bar shows the stage (0 when there is no server)
func 1 0 0
 gload 0
 gload 0
 gtb -1
 mul
 gload 2
 setfield 53
 ret

; after input: a chosen Connect opens the socket session, waits for it, then loads game_world
func 3 0 0
 gload 1
 jz done
 push 0
 gstore 1
 push 1
 gstore 0
 "socket://127.0.0.1:7070"          ; the stand-in server (stubs/GameServer) and its port
 push 1
 push 0
 push 0
 push 0
 native NET_NEW 5 1
 push 1
 native NET_START 2 1
 jnz connected
 push -1
 gstore 0
 ret
connected:
 push 2
 gstore 0
 "game_world"
 push 1
 native LOAD 2 1
 native GET_ENTRY 1 1
 jz done
 call 0 13
done:
 ret

; paint: the connection status under the window
func 4 0 1
 gload 0
 eqb 1
 jnz connecting
 gload 0
 eqb 2
 jnz fetching
 gload 0
 eqb -1
 jnz failed
 "Not connected"
 jmp draw
connecting:
 "Connecting..."
 jmp draw
fetching:
 "Loading game_world..."
 jmp draw
failed:
 "No server"
draw:
 store 0
 native GET_GRAPHICS 0 1
 load 0
 push 4
 push 204
 push 0xC0C0C0
 push 0
 push 0
 native DRAW_OUTLINED_TEXT 7 0
 ret

; events, while game_world is being fetched: 3 a module is missing (ask the server for it), 9 poll the
; file store for its download, 4 it is loaded (hand over)
func 6 0 1
 native GET_HEAD_ID 0 1
 store 0
 gload 0
 eqb 2
 jz done
 load 0
 eqb 3
 jnz fetch
 load 0
 eqb 9
 jnz poll
 load 0
 eqb 4
 jz done
 call 0 13
 ret
fetch:
 push 100
 push 0
 native MSG_NEW 2 1
 store 0
 load 0
 "varJVMCode"
 native GET_VAR 1 1
 native MSG_WRITE_STRING 2 0
 load 0
 "game_world.etf"
 native MSG_WRITE_STRING 2 0
 load 0
 native NET_SEND 1 0
 jmp again
poll:
 "game_world.etf"
 native FILE_READ 1 1
 store 0
 load 0
 jz again
 "game_world"
 load 0
 native STORE_DATA 2 0
 ret
again:
 push 9
 push 0
 push 0
 native SCHEDULE_EVENT 3 0
done:
 ret

; key handler of the items (node, kind, key, -): Fire chooses; other keys go on to the neighbours
func 7 4 0
 load 1
 eqb 9
 jz pass
 load 2
 eqb 4
 jz pass
 load 0
 field 0
 call 1 10
 push 1
 retv
pass:
 push 0
 retv

; touch handler of the items (node, kind, x, y): a press focuses, a release on the same item chooses
func 8 4 0
 load 1
 push 144
 eq
 jz release
 load 0
 field 0
 native FOCUS_NODE 1 0
 push 1
 retv
release:
 load 1
 push 160
 eq
 jz taken
 load 0
 field 0
 call 1 10
taken:
 push 1
 retv

; reads the setting back from RMS and shows it on item 6
func 9 0 1
 "game_init"
 native RMS_READ_STORE 1 1
 store 0
 push 0
 gstore 3
 load 0
 jz show
 load 0
 elem 0
 gstore 3
show:
 push 6
 gload 3
 jz off
 "Sound: on"
 jmp text
off:
 "Sound: off"
text:
 push 4
 push 3
 push 0
 push 0xC0C0C0
 push 0
 push 0xFFFF00
 native 22044 8 0
 ret

; a menu choice (item id)
func 10 1 0
 load 0
 eqb 4
 jz notname
 push 7
 native TEXT_INPUT_SHOW 1 0
 ret
notname:
 load 0
 eqb 5
 jz setting
 gload 0
 gtb 0
 jnz busy
 push 1
 gstore 1
busy:
 ret
setting:
 call 0 14
 ret

; new node slots (id, width, height), painted natively
func 11 3 1
 push 66
 newarray 3
 store 3
 load 0
 load 3
 setfield 0
 load 1
 load 3
 setfield 5
 load 2
 load 3
 setfield 6
 push -1
 load 3
 setfield 31
 load 3
 retv

; a menu item (id, text, up, down): a node with a 1-pixel focus frame, the text, both handlers
func 12 4 1
 load 0
 push 120
 push 16
 call 3 11
 store 4
 push 1
 load 4
 setfield 15
 push 1
 load 4
 setfield 16
 push 1
 load 4
 setfield 17
 push 1
 load 4
 setfield 18
 push 1
 load 4
 setfield 9
 push 0xFFFF00
 load 4
 setfield 28
 push 7
 load 4
 setfield 38
 push 8
 load 4
 setfield 39
 load 2
 load 4
 setfield 34
 load 3
 load 4
 setfield 35
 push 3
 load 4
 load 1
 native NEW_CONTAINER 3 0
 load 0
 load 1
 push 4
 push 3
 push 0
 push 0xC0C0C0
 push 0
 push 0xFFFF00
 native 22044 8 0
 ret

; hands over to game_world: this screen closes (the next update destroys it)
func 13 0 0
 push 3
 gstore 0
 "game_init"
 native DISPOSE_BY_NAME 1 0
 ret

; Sound item: saves the flipped setting in RMS, then reads it back
func 14 0 1
 push 1
 newarray 1
 store 0
 push 1
 gload 3
 sub
 load 0
 setelem 0
 "game_init"
 load 0
 native RMS_WRITE_STORE 2 0
 load 0
 free
 call 0 9
 ret
